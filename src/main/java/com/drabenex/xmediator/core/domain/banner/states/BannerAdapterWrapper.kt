/*
 * Wraps a BannerAdapter and passes load, destroy, the load listener, the view and the impression
 * flag straight through to it. Its show callbacks take a different path. At construction the
 * wrapper installs its own listener on the wrapped adapter, and each callback becomes a
 * ShowAction. That action goes to the current showListener, or into a queue while none is set.
 * Assigning showListener first replays and empties that queue into the new listener, so events
 * that fired before any listener existed still arrive in their original order.
 */
package com.drabenex.xmediator.core.domain.banner.states

import android.view.View

import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.banner.states.ShowAction.Clicked
import com.drabenex.xmediator.core.domain.banner.states.ShowAction.Dismissed
import com.drabenex.xmediator.core.domain.banner.states.ShowAction.FailedToShow
import com.drabenex.xmediator.core.domain.banner.states.ShowAction.Impression
import com.drabenex.xmediator.core.domain.banner.states.ShowAction.Showed
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.adapters.LeakDetector
import com.drabenex.xmediator.core.domain.mediation.adapters.LeakDetectorDefault
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError

internal class BannerAdapterWrapper(
    private val bannerAdapter: BannerAdapter,
    private val leakDetector: LeakDetector = LeakDetectorDefault,
) : BannerAdapter {

    override var showListener: AdapterShowListener? = null
        set(value) {
            // Runs before the field is stored, so queued events reach the incoming listener.
            // Assigning null clears the queue and drops the pending events.
            notifyPreviousEvents(value)
            field = value
        }

    /**
     * Holds actions in arrival order. It only grows while showListener is null.
     */
    private val eventQueue: MutableList<ShowAction> = mutableListOf()

    init {
        // Replaces the wrapped adapter's own listener, so every show callback from then on goes
        // through addAction.
        bannerAdapter.showListener = object : AdapterShowListener {
            override fun onNetworkImpression() {
                addAction(Impression)
            }

            override fun onFailedToShow(adapterShowError: AdapterShowError) {
                addAction(FailedToShow(adapterShowError))
            }

            override fun onShowed() {
                addAction(Showed)
            }

            override fun onClicked() {
                addAction(Clicked)
            }

            override fun onDismissed() {
                addAction(Dismissed)
            }
        }
    }

    override fun destroy() {
        // The adapter is handed to the leak detector before its own destroy runs.
        leakDetector.watch(bannerAdapter, "BannerAdapter received destroy()")
        bannerAdapter.destroy()
    }

    // An event that fires while no listener is set is queued so that the next listener set receives it
    private fun addAction(showAction: ShowAction) {
        showListener?.let { it.applyAction(showAction) } ?: eventQueue.add(showAction)
    }

    /**
     * Iterates a snapshot, so the queue is already empty while the listener handles each replayed
     * action.
     */
    private fun notifyPreviousEvents(listener: AdapterShowListener?) =
        eventQueue.cloneAndClear().forEach { showAction ->
            listener?.applyAction(showAction)
        }

    override var loadListener: LoadableListener?
        get() = bannerAdapter.loadListener
        set(value) {
            bannerAdapter.loadListener = value
        }

    override var networkImpressionAware: Boolean
        get() = bannerAdapter.networkImpressionAware
        set(value) {
            bannerAdapter.networkImpressionAware = value
        }

    override var view: View?
        get() = bannerAdapter.view
        set(value) {
            bannerAdapter.view = value
        }

    override fun load() {
        bannerAdapter.load()
    }
}

/**
 * Turns each queued action back into the matching callback, and FailedToShow passes on the error
 * it carries.
 */
private fun AdapterShowListener.applyAction(showAction: ShowAction) {
    when (showAction) {
        Impression -> onNetworkImpression()
        is FailedToShow -> onFailedToShow(showAction.adapterShowError)
        Showed -> onShowed()
        Clicked -> onClicked()
        Dismissed -> onDismissed()
    }
}

/**
 * Returns a separate copy and then clears the original, so the returned list keeps its elements
 * after the clear.
 */
private fun <E> MutableList<E>.cloneAndClear(): List<E> = toMutableList().also { clear() }
