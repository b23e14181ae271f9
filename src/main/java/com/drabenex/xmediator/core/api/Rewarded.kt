package com.drabenex.xmediator.core.api

import android.app.Activity

import com.drabenex.xmediator.core.api.entities.CustomProperties
import com.drabenex.xmediator.core.api.listeners.LoadListener
import com.drabenex.xmediator.core.api.listeners.RewardListener
import com.drabenex.xmediator.core.api.listeners.ShowListener
import com.drabenex.xmediator.core.di.DIComponent
import com.drabenex.xmediator.core.domain.fullscreen.Fullscreen

/** Object representing a Rewarded ad
 *
 * Use the create() method to obtain a Rewarded.
 *
 * Implement the [Listener] interface in order to obtain ad lifecycle callbacks.
 *
 * Call [load] function once you want to load a new ad.
 *
 * Call [show] function once you want to show an Rewarded ad. Check if your current rewarded is
 * ready by using the [isReady] property.
 *
 * Once you are finished using the rewarded, call the [destroy] function to deallocate resources.
 */
class Rewarded internal constructor(
    private val fullscreen: Fullscreen,
) {

    /** A uuid that will identify all the requests that are done through this object. */
    private val uuid = fullscreen.uuid

    /** If the rewarded is ready to be shown or not. */
    val isReady: Boolean
        get() = fullscreen.isReady

    /** The [Listener] that will allow you to receive call backs from this rewarded. */
    var listener: Listener?
        get() = fullscreen.loadListener as? Listener
        set(value) {
            // One object serves as load, show and reward listener. Setting null clears all three.
            fullscreen.loadListener = value
            // The getter reads only loadListener, so keep the fields assigned together.
            fullscreen.showListener = value
            // The reward listener is what separates this from Interstitial. Without it, reward
            // callbacks would not reach the listener.
            fullscreen.rewardListener = value
        }

    /** Loads a full screen ad.
     *
     *  Make sure [listener] is set before calling this method.
     *  Once the system loads an ad you can use [isReady] to check if is ready to be shown.
     *
     */
    @JvmOverloads
    fun load(customProperties: CustomProperties = CustomProperties()) = fullscreen.load(customProperties)


    /** Shows the full screen ad.
     *
     * @param activity The activity that's showing this ad.
     *
     * Make sure to set the [listener] before calling this method.
     *
     * Once this method is called, you will receive callbacks from the listener during this ad's life cycle.
     */
    fun show(activity: Activity) = fullscreen.show(activity)

    /**
     * Destroys all the resources associated with this Rewarded.
     *
     * Call this when you no longer want to use this.
     */
    fun destroy() = fullscreen.destroy()

    /**
     * Rewarded listener.
     *
     * Implement the [LoadListener], [ShowListener] and [RewardListener] interface in order to obtain ad lifecycle callbacks.
     */
    interface Listener : LoadListener, ShowListener, RewardListener

    /**
     * Rewarded instances are built only through create, because the constructor is internal.
     */
    companion object {
        /**
         * Creates a Rewarded object.
         * @param activity The Activity where this rewarded is gonna be shown
         * @param placementId The unique identifier of the placement.
         * @param verbose: Used to print log messages. Should be false for production.
         */
        @JvmStatic
        @JvmOverloads
        fun create(
            activity: Activity,
            placementId: String,
            test: Boolean = false,
            verbose: Boolean = false,
        ) = DIComponent.apply {
            // Fails with IllegalStateException before anything is built if XMediatorSdk.initialize
            // has not set up DIComponent. apply hands back DIComponent itself, so createRewarded
            // runs on the same checked instance.
            check(isInitialized()) { "XMediator has not been initialized yet. Make sure to call XMediator.initialize()" }
        }.createRewarded(
            context = activity,
            placementId = placementId,
            test = test,
            verbose = verbose
        )
    }
}
