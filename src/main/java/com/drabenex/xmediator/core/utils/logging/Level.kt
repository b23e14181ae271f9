package com.drabenex.xmediator.core.utils.logging

/**
 * Ordered from the most to the least verbose, so a minimum level filters by ordinal.
 */
enum class Level {
    DEBUG,
    INFO,
    WARN,
    ERROR,
}
