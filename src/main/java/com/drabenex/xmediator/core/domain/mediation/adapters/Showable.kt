/*
 * An ad shown in an Activity that reports its show events to showListener.
 */
package com.drabenex.xmediator.core.domain.mediation.adapters

import android.app.Activity
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener

interface Showable {
    var showListener: AdapterShowListener?

    fun show(activity: Activity)
}
