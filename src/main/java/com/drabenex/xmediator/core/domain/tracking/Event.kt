package com.drabenex.xmediator.core.domain.tracking

/**
 * The ad lifecycle events that are notified to the back end.
 */
enum class Event {
    MatchedRequest,
    UnmatchedRequest,
    Impression,
    ImpressionError,
    Click,
    EarnedReward,
    Closed,
}
