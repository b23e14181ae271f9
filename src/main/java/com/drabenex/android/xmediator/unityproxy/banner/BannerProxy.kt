/*
 * Holds banners created for Unity callers in a map keyed by random UUID strings and forwards each
 * later call to the banner stored under that id. create configures the banner before storing it,
 * so an id is returned only after creation finished. Calls with an unknown or destroyed id do
 * nothing.
 */
package com.drabenex.android.xmediator.unityproxy.banner

import android.app.Activity

import com.drabenex.android.xmediator.unityproxy.dto.CustomPropertiesDto

import java.util.UUID

object BannerProxy {
    /**
     * Every create call gets a new Banner from this factory.
     */
    private val createBanner: () -> Banner = { Banner() }
    private val banners = mutableMapOf<String, Banner>()

    @JvmStatic
    fun create(
        activity: Activity,
        placementId: String,
        size: Int,
        position: Int,
        test: Boolean,
        verbose: Boolean,
        listener: UnityBannerListener,
    ): String {
        val banner = createBanner()
        banner.create(
            activity,
            placementId,
            size,
            position,
            test,
            verbose,
            listener,
        )
        // The caller must keep this id for every later call. If banner.create throws, nothing is
        // stored.
        val instanceId = UUID.randomUUID().toString()
        banners[instanceId] = banner
        return instanceId
    }

    /**
     * This overload places the banner at x and y instead of a position code.
     */
    @JvmStatic
    fun create(
        activity: Activity,
        placementId: String,
        size: Int,
        x: Int,
        y: Int,
        test: Boolean,
        verbose: Boolean,
        listener: UnityBannerListener,
    ): String {
        val banner = createBanner()
        banner.create(
            activity,
            placementId,
            size,
            x,
            y,
            test,
            verbose,
            listener,
        )
        val instanceId = UUID.randomUUID().toString()
        banners[instanceId] = banner
        return instanceId
    }

    @JvmStatic
    fun load(instanceId: String, customProperties: CustomPropertiesDto?) {
        // Null custom properties are passed on unchanged.
        banners[instanceId]?.load(customProperties)
    }

    @JvmStatic
    fun setPosition(instanceId: String, x: Int, y: Int) {
        banners[instanceId]?.setPosition(x, y)
    }

    @JvmStatic
    fun show(instanceId: String) {
        banners[instanceId]?.show()
    }

    @JvmStatic
    fun show(instanceId: String, position: Int) {
        banners[instanceId]?.show(position)
    }

    @JvmStatic
    fun show(instanceId: String, x: Int, y: Int) {
        banners[instanceId]?.show(x, y)
    }

    @JvmStatic
    fun hide(instanceId: String) {
        banners[instanceId]?.hide()
    }

    @JvmStatic
    fun destroy(instanceId: String) {
        // The entry is removed before the banner is destroyed, so a repeated destroy with the same
        // id does nothing.
        banners.remove(instanceId)?.destroy()
    }
}
