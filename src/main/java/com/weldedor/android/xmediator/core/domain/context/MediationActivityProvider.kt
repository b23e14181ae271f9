package com.weldedor.android.xmediator.core.domain.context

import android.app.Activity

/**
 * The SDK's own MediationActivity, once it has been created; null before that.
 */
class MediationActivityProvider {
    fun provide(): Activity? = MediationActivity.instance
}
