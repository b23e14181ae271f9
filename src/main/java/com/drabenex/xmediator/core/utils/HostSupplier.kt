/*
 * Mutable, process-wide base URLs for the API and the log collector, reachable statically from
 * Java.
 */
package com.drabenex.xmediator.core.utils

object HostSupplier {
    @JvmStatic
    var host: String = "https://api.mediation.example/"

    @JvmStatic
    var loggerHost: String = "https://logs.collector.solarwinds.com"
}
