package com.drabenex.xmediator.core.infrastructure.errortracking.common

/**
 * Attributes an error to component when a frame of its stack trace belongs to one of the packages.
 */
data class Rule(
    val component: String,
    val packagePrefixes: List<String>,
)
