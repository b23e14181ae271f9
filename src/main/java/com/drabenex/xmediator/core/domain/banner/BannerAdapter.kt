package com.drabenex.xmediator.core.domain.banner

import android.view.View
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.mediation.adapters.Loadable

/**
 * A loaded banner exposes its view; networkImpressionAware tells whether the network reports the
 * impression itself.
 */
interface BannerAdapter : Loadable {
    var showListener: AdapterShowListener?
    var view: View?
    var networkImpressionAware: Boolean
}
