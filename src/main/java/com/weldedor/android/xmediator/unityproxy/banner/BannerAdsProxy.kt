/*
 * Gives Unity static entry points that hand each banner operation to the main-thread executor and
 * forward it to XMediatorAds.banner. create builds a banner for a placement id, adds its view to
 * the activity content hidden, and registers a layout-change listener on the root view. After
 * that, show, setPosition and hide look the view up by the same placement id and change its layout
 * params or visibility. Layout params come from either a top/bottom anchor or dp offsets, and both
 * add display-cutout insets read from the activity that the latest create stored. On API 28 and
 * above, a call that builds params must come after create, because activityRef is lateinit.
 */
package com.weldedor.android.xmediator.unityproxy.banner

import android.app.Activity
import android.content.res.Resources
import android.os.Build
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.drabenex.android.xmediator.unityproxy.executors.BackgroundThreadExecutor
import com.drabenex.android.xmediator.unityproxy.executors.MainThreadExecutor
import com.drabenex.xmediator.core.api.Banner
import com.weldedor.android.xmediator.core.api.XMediatorAds
import java.lang.ref.WeakReference
import java.util.concurrent.Executor

@Suppress("Detekt.TooManyFunctions")
object BannerAdsProxy {
    /**
     * Any position code other than POSITION_BOTTOM anchors the banner at the top.
     */
    private const val POSITION_TOP = 0
    private const val POSITION_BOTTOM = 1
    /**
     * These are the size codes that mapToBannerSize accepts, and any unknown code falls back to
     * Phone.
     */
    private const val SIZE_PHONE = 0
    private const val SIZE_TABLET = 1
    private const val SIZE_MREC = 2

    private val mainThreadExecutor: Executor = MainThreadExecutor
    private val backgroundThreadExecutor: Executor = BackgroundThreadExecutor
    /**
     * Only create sets this, and getSafeInsets reads it. Reading it before any create throws
     * UninitializedPropertyAccessException, and a weak reference does not stop the activity from
     * being collected.
     */
    private lateinit var activityRef: WeakReference<Activity>

    @JvmStatic
    fun addListener(listener: UnityBannerAdsListener) =
        runAsyncOnMainThread {
            // The Unity listener is wrapped together with the background executor before it is
            // registered with the banner API.
            XMediatorAds.banner.addListener(
                BannerAdsBackgroundListener(
                    listener,
                    backgroundThreadExecutor
                )
            )
        }

    @JvmStatic
    fun load(placementId: String) = runAsyncOnMainThread { XMediatorAds.banner.load(placementId) }

    @JvmStatic
    fun create(
        activity: Activity,
        placementId: String,
        size: Int,
        position: Int
    ) = runAsyncOnMainThread {
        // The activity must be stored first, because attachBanner builds its params through
        // getSafeInsets, which reads activityRef.
        activityRef = WeakReference(activity)
        XMediatorAds.banner.create(placementId, mapToBannerSize(size))
        // The attach runs inside the same task as create, so the view looked up by placement id
        // can exist, and it is added hidden until a show.
        attachBanner(activity, placementId, position)
    }

    @JvmStatic
    fun create(
        activity: Activity,
        placementId: String,
        size: Int,
        x: Int,
        y: Int
    ) = runAsyncOnMainThread {
        activityRef = WeakReference(activity)
        XMediatorAds.banner.create(placementId, mapToBannerSize(size))
        attachBanner(activity, placementId, x, y)
    }

    @JvmStatic
    fun setPosition(
        placementId: String,
        position: Int
    ) = runAsyncOnMainThread {
        // When no view exists for the id, nothing happens. Otherwise the params are replaced and
        // the view is made visible, so repositioning also shows a hidden banner.
        XMediatorAds.banner.getView(placementId)?.let { view ->
            view.layoutParams = getLayoutParams(position)
            view.visibility = View.VISIBLE
        }
    }

    @JvmStatic
    fun setPosition(
        placementId: String,
        x: Int,
        y: Int
    ) = runAsyncOnMainThread {
        XMediatorAds.banner.getView(placementId)?.let { view ->
            view.layoutParams = getLayoutParamsCustom(x, y)
            view.visibility = View.VISIBLE
        }
    }

    @JvmStatic
    fun show(placementId: String) = runAsyncOnMainThread {
        makeBannerVisible(placementId)
    }

    @JvmStatic
    fun show(
        placementId: String,
        position: Int
    ) = runAsyncOnMainThread {
        // setPosition does not run inline here; it submits its own task to the main-thread
        // executor, and that task also sets the view visible.
        setPosition(placementId, position)
        makeBannerVisible(placementId)
    }

    @JvmStatic
    fun show(
        placementId: String,
        x: Int,
        y: Int
    ) = runAsyncOnMainThread {
        setPosition(placementId, x, y)
        makeBannerVisible(placementId)
    }

    @JvmStatic
    fun hide(placementId: String) = runAsyncOnMainThread {
        // GONE is used instead of INVISIBLE, so the hidden banner takes up no layout space.
        XMediatorAds.banner.getView(placementId)?.let { view ->
            view.visibility = View.GONE
        }
    }

    private fun makeBannerVisible(placementId: String) {
        XMediatorAds.banner.getView(placementId)?.let { view ->
            view.visibility = View.VISIBLE
        }
    }

    private fun attachBanner(
        activity: Activity,
        placementId: String,
        position: Int
    ) {
        XMediatorAds.banner.getView(placementId)?.let { view ->
            view.visibility = View.GONE
            // A view that already has a parent is only hidden by a repeated create, and its
            // position does not change.
            if (view.parent == null) {
                activity.addContentView(view, getLayoutParams(position))
                val rootView = activity.window.decorView.rootView
                // The listener holds the banner view and is registered on the decor root, which
                // reports every layout change of the window's root.
                rootView.addOnLayoutChangeListener(
                    BannerOnTopHierarchyLayoutChangeListener(view)
                )
            }
        }
    }

    private fun attachBanner(
        activity: Activity,
        placementId: String,
        x: Int,
        y: Int
    ) {
        XMediatorAds.banner.getView(placementId)?.let { view ->
            view.visibility = View.GONE
            // Same rule as the anchored variant: only a view without a parent is attached, and it
            // starts hidden.
            if (view.parent == null) {
                activity.addContentView(view, getLayoutParamsCustom(x, y))
                val rootView = activity.window.decorView.rootView
                rootView.addOnLayoutChangeListener(
                    BannerOnTopHierarchyLayoutChangeListener(view)
                )
            }
        }
    }

    @Suppress("Detekt.MagicNumber")
    private fun mapToBannerSize(
        size: Int
    ): Banner.Size = when (size) {
        SIZE_PHONE -> Banner.Size.Phone
        SIZE_TABLET -> Banner.Size.Tablet
        SIZE_MREC -> Banner.Size.Mrec
        else -> Banner.Size.Phone
    }

    private fun getLayoutParams(position: Int): FrameLayout.LayoutParams {
        val cutouts = getSafeInsets()
        return FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            // Position 1 gives BOTTOM|CENTER_HORIZONTAL, while 0, 5 or -1 all give
            // TOP|CENTER_HORIZONTAL.
            gravity = if (position == POSITION_BOTTOM) Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL else Gravity.TOP or Gravity.CENTER_HORIZONTAL
            // All four insets are applied as margins, so a top banner sits below a top cutout and
            // a bottom banner sits above a bottom cutout.
            topMargin = cutouts.top
            leftMargin = cutouts.left
            rightMargin = cutouts.right
            bottomMargin = cutouts.bottom
        }
    }

    private fun getLayoutParamsCustom(x: Int, y: Int): FrameLayout.LayoutParams {
        val cutouts = getSafeInsets()
        return FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.TOP or Gravity.LEFT
            // Keep the banner out of the display cutout area
            leftMargin = if (x.toPx().toInt() < cutouts.left) cutouts.left else x.toPx().toInt()
            topMargin = if (y.toPx().toInt() < cutouts.top) cutouts.top else y.toPx().toInt()
            rightMargin = cutouts.right
            bottomMargin = cutouts.bottom
        }
    }

    // Display cutout safe insets are only available from API 28 on
    private fun getSafeInsets(): Insets =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            // Before API 28 every inset is zero, so the margins come only from the position or
            // from x and y.
            Insets()
        } else {
            // A collected activity, missing window insets or no cutout each produce zero insets.
            val rootWindowInsets =
                activityRef.get()
                    ?.window
                    ?.decorView
                    ?.rootWindowInsets
            val displayCutout =
                rootWindowInsets
                    ?.displayCutout
            displayCutout?.run {
                Insets(
                    top = safeInsetTop,
                    left = safeInsetLeft,
                    bottom = safeInsetBottom,
                    right = safeInsetRight
                )
            } ?: Insets()
        }

    private fun Int.toPx(): Float {
        // The density comes from the system resources, not from the activity, and toInt later
        // truncates: 3 dp at density 1.5 gives 4 px.
        val metrics: DisplayMetrics = Resources.getSystem().displayMetrics
        return this * metrics.density
    }

    private fun runAsyncOnMainThread(block: () -> Unit) {
        // Every public call returns to Unity at once, and its block runs later in the executor's
        // order.
        mainThreadExecutor.execute {
            block()
        }
    }

    /**
     * All four fields default to zero, so Insets() means no cutout.
     */
    private data class Insets(
        var top: Int = 0,
        var bottom: Int = 0,
        var left: Int = 0,
        var right: Int = 0
    )
}
