package com.drabenex.xmediator.core.domain.fullscreen

import com.drabenex.xmediator.core.api.entities.ShowError

/**
 * Times in milliseconds since the ad was shown, sent with show-side notifications.
 */
data class ShowDetails(
    val timeToShow: Long,
    val showError: ShowError? = null,
    val timeToClose: Long? = null,
)
