package com.drabenex.xmediator.healthcheck.domain

/**
 * Stored by ordinal in the events table, so new types go at the end.
 */
enum class EventType {
    CRASH,
    ANR,
}
