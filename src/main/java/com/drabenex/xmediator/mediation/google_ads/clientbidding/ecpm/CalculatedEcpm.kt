/*
 * Holds a computed eCPM value and the currency it is in.
 */
package com.drabenex.xmediator.mediation.google_ads.clientbidding.ecpm

internal data class CalculatedEcpm(
    val currency: String,
    val value: Float,
)
