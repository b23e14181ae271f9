package com.weldedor.android.xmediator.core.domain.context

import android.app.Activity

/**
 * The activity given to XMediatorAds.startWith.
 */
class DefaultActivityProvider(private val activity: Activity) {
    fun provide(): Activity = activity
}
