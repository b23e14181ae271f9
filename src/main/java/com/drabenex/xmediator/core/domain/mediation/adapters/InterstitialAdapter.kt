package com.drabenex.xmediator.core.domain.mediation.adapters

import android.app.Activity
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener

/**
 * Base of the fullscreen adapters: load, show and destroy hand over to the network's onLoad,
 * onShowed and onDestroy.
 */
abstract class InterstitialAdapter : Loadable, Showable {
    override var loadListener: LoadableListener? = null
    override var showListener: AdapterShowListener? = null

    abstract fun isReady(): Boolean

    protected abstract fun onLoad()

    protected abstract fun onShowed(activity: Activity)

    protected abstract fun onDestroy()

    final override fun load() = onLoad()

    final override fun show(activity: Activity) = onShowed(activity)

    final override fun destroy() = onDestroy()
}
