/*
 * A key with a nullable value, added through an ExternalTracker.
 */
package com.drabenex.xmediator.healthcheck.domain

data class ExternalProperty(val key: String, val value: String?)
