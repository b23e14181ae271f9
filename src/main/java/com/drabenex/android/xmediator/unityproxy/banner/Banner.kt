/*
 * Wraps a mediation banner for a Unity-facing caller: create attaches the banner view to the
 * activity's content with visibility GONE, and later calls show, hide, move or destroy it. Every
 * public method posts its work through mainThreadExecutor, so the position, offset and hidden
 * fields are read and written inside those blocks. Placement is recomputed as FrameLayout params
 * from either a top or bottom anchor or a custom dp offset, with display-cutout safe insets
 * applied as margins. A layout-change listener on the root view reapplies placement when bounds
 * change, and the destroyed flag makes it and most later calls do nothing once destroy has run.
 */
package com.drabenex.android.xmediator.unityproxy.banner

import android.app.Activity
import android.content.res.Resources
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.drabenex.android.xmediator.unityproxy.dto.CustomPropertiesDto
import com.drabenex.android.xmediator.unityproxy.dto.LoadResultDto
import com.drabenex.android.xmediator.unityproxy.dto.toErrorDto
import com.drabenex.android.xmediator.unityproxy.dto.ImpressionDataDto
import com.drabenex.android.xmediator.unityproxy.dto.toPrebidResultDto
import com.drabenex.android.xmediator.unityproxy.executors.BackgroundThreadExecutor
import com.drabenex.android.xmediator.unityproxy.executors.MainThreadExecutor
import com.drabenex.xmediator.core.api.entities.CustomProperties
import com.drabenex.xmediator.core.api.entities.ImpressionData
import com.drabenex.xmediator.core.api.entities.LoadError
import com.drabenex.xmediator.core.api.entities.LoadResult
import com.drabenex.xmediator.core.api.entities.PrebiddingResults
import com.drabenex.xmediator.core.api.entities.ShowError
import com.weldedor.android.xmediator.unityproxy.banner.ensureIsOnTop
import java.lang.ref.WeakReference
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

@Suppress("TooManyFunctions")
class Banner(
    private val mainThreadExecutor: Executor = MainThreadExecutor,
    private val backgroundThreadExecutor: Executor = BackgroundThreadExecutor
) {

    companion object {
        /**
         * Position codes; getLayoutParams treats any value other than POSITION_CUSTOM or
         * POSITION_BOTTOM as top.
         */
        const val POSITION_TOP = 0
        const val POSITION_BOTTOM = 1
        const val POSITION_CUSTOM = 2

        /**
         * Size codes; mapToBannerSize maps any unknown value to Phone.
         */
        const val SIZE_PHONE = 0
        const val SIZE_TABLET = 1
        const val SIZE_MREC = 2
    }

    /**
     * Assigned only inside a create block, so that block must have run before load, show, hide or
     * destroy touch it, or the lateinit access throws.
     */
    private lateinit var banner: com.drabenex.xmediator.core.api.Banner
    /**
     * Weak so this object does not keep the activity alive; if it is collected, getSafeInsets
     * falls back to zero insets.
     */
    private lateinit var activityRef: WeakReference<Activity>
    private var position: Int = POSITION_TOP
    /**
     * Offsets in dp, converted with toPx, and used only while position is POSITION_CUSTOM.
     */
    private var x: Int = 0
    private var y: Int = 0
    private var hidden = false
    /**
     * Set only by destroy and checked before view work, so callbacks and calls queued after
     * destruction become no-ops.
     */
    private val destroyed = AtomicBoolean(false)

    private val layoutChangeListener =
        View.OnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->

            if (destroyed.get()) return@OnLayoutChangeListener

            // Called on every layout pass, before the unchanged-bounds check, so it runs even when
            // nothing moved.
            ensureIsOnTop()

            if (left == oldLeft && right == oldRight && bottom == oldBottom && top == oldTop) {
                // Bounds unchanged, no need to reposition
                return@OnLayoutChangeListener
            }

            // A hidden banner keeps its old params; show recomputes them when it becomes visible.
            if (!hidden) {
                updatePosition()
            }
        }

    /**
     * Anchored variant: resets any custom offset to zero and keeps the given position code.
     */
    fun create(
        activity: Activity,
        placementId: String,
        size: Int,
        position: Int,
        test: Boolean,
        verbose: Boolean,
        bannerListener: UnityBannerListener
    ) {

        runOnUiThread {
            this.position = position
            this.x = 0
            this.y = 0
            this.hidden = false
            val bannerSize: com.drabenex.xmediator.core.api.Banner.Size = size.mapToBannerSize()
            banner = com.drabenex.xmediator.core.api.Banner.create(
                activity,
                placementId,
                bannerSize,
                test,
                verbose
            ).apply {
                listener = BackgroundBannerListener(bannerListener)
                // Starts GONE so nothing is drawn until a show call.
                view.visibility = View.GONE
            }
            // Must be set before getLayoutParams below, because getSafeInsets reads the activity
            // window through this reference.
            activityRef = WeakReference(activity)
            // The initial params come from the position, x and y fields assigned at the top of
            // this block.
            activity.addContentView(
                banner.view,
                getLayoutParams()
            )
            activity.window.decorView.rootView.addOnLayoutChangeListener(layoutChangeListener)
        }
    }

    /**
     * Custom variant: forces POSITION_CUSTOM with the given dp offset; otherwise the same steps as
     * the anchored create.
     */
    fun create(
        activity: Activity,
        placementId: String,
        size: Int,
        x: Int,
        y: Int,
        test: Boolean,
        verbose: Boolean,
        bannerListener: UnityBannerListener
    ) {

        runOnUiThread {
            this.position = POSITION_CUSTOM
            this.x = x
            this.y = y
            this.hidden = false
            val bannerSize: com.drabenex.xmediator.core.api.Banner.Size = size.mapToBannerSize()
            banner = com.drabenex.xmediator.core.api.Banner.create(
                activity,
                placementId,
                bannerSize,
                test,
                verbose
            ).apply {
                listener = BackgroundBannerListener(bannerListener)
                view.visibility = View.GONE
            }
            activityRef = WeakReference(activity)
            activity.addContentView(
                banner.view,
                getLayoutParams()
            )
            activity.window.decorView.rootView.addOnLayoutChangeListener(layoutChangeListener)
        }
    }

    /**
     * For example, 1 becomes Tablet, 2 becomes Mrec, and 0 or 7 become Phone.
     */
    private fun Int.mapToBannerSize(): com.drabenex.xmediator.core.api.Banner.Size {

        return when (this) {
            SIZE_TABLET -> com.drabenex.xmediator.core.api.Banner.Size.Tablet
            SIZE_MREC -> com.drabenex.xmediator.core.api.Banner.Size.Mrec
            else -> com.drabenex.xmediator.core.api.Banner.Size.Phone
        }
    }

    /**
     * A null DTO loads with an empty CustomProperties rather than skipping the load.
     */
    fun load(customProperties: CustomPropertiesDto?) {
        runOnUiThread {
            banner.load(customProperties?.toCustomProperties() ?: CustomProperties())
        }
    }

    /**
     * Moves the banner without changing its visibility or hidden flag.
     */
    fun setPosition(x: Int, y: Int) {
        runOnUiThread {
            if (destroyed.get()) return@runOnUiThread
            this.position = POSITION_CUSTOM
            this.x = x
            this.y = y
            updatePosition()
        }
    }

    /**
     * Reuses the last stored position and offset.
     */
    fun show() {
        runOnUiThread {
            if (destroyed.get()) return@runOnUiThread
            this.hidden = false
            banner.view.visibility = View.VISIBLE
            updatePosition()
        }
    }

    fun show(position: Int) {
        runOnUiThread {
            if (destroyed.get()) return@runOnUiThread
            this.position = position
            this.hidden = false
            banner.view.visibility = View.VISIBLE
            updatePosition()
        }
    }

    fun show(x: Int, y: Int) {
        runOnUiThread {
            if (destroyed.get()) return@runOnUiThread
            this.position = POSITION_CUSTOM
            this.x = x
            this.y = y
            this.hidden = false
            banner.view.visibility = View.VISIBLE
            updatePosition()
        }
    }

    /**
     * Setting hidden also stops the layout listener from repositioning the view.
     */
    fun hide() {
        runOnUiThread {
            if (destroyed.get()) return@runOnUiThread
            this.hidden = true
            banner.view.visibility = View.GONE
        }
    }

    /**
     * A second call finds destroyed set and returns early, so the view is removed and the core
     * banner destroyed at most once.
     */
    fun destroy() {
        runOnUiThread {
            if (destroyed.get()) return@runOnUiThread
            (banner.view.parent as? ViewGroup)?.removeView(banner.view)
            activityRef.get()?.window?.decorView?.removeOnLayoutChangeListener(layoutChangeListener)
            // Set after the view is detached and before banner.destroy, so any layout callback
            // that is still pending sees the flag.
            destroyed.set(true)
            banner.destroy()
        }
    }

    private fun ensureIsOnTop() {
        banner.view.ensureIsOnTop()
    }

    /**
     * Replacing the params makes the view lay out again at the new place.
     */
    private fun updatePosition() {
        banner.view.layoutParams = getLayoutParams()
    }

    /**
     * Example, custom at density 2.0 with x=10, y=5 and a 40px top inset: leftMargin = 20 and
     * topMargin = max(10, 40) = 40.
     */
    private fun getLayoutParams(): FrameLayout.LayoutParams {
        val safeInsets = getSafeInsets()
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        when (position) {
            POSITION_CUSTOM -> {
                params.gravity = Gravity.TOP or Gravity.LEFT

                val xPx = toPx(x).toInt()
                val yPx = toPx(y).toInt()
                // Offsets smaller than the cutout inset are raised to the inset, so the banner is
                // not placed under the cutout.
                params.leftMargin = if (xPx < safeInsets.left) safeInsets.left else xPx
                params.topMargin = if (yPx < safeInsets.top) safeInsets.top else yPx
                params.bottomMargin = safeInsets.bottom
                params.rightMargin = safeInsets.right
            }

            else -> {
                // CENTER's vertical bit is already part of TOP and BOTTOM, so the result is
                // anchored vertically and centered horizontally.
                params.gravity = if (position == POSITION_BOTTOM) {
                    Gravity.BOTTOM or Gravity.CENTER
                } else {
                    Gravity.TOP or Gravity.CENTER
                }
                params.topMargin = safeInsets.top
                params.bottomMargin = safeInsets.bottom
                params.leftMargin = safeInsets.left
                params.rightMargin = safeInsets.right
            }
        }
        return params
    }

    private fun toPx(value: Int): Float {
        // Uses the system display density, not the activity's; 50 dp at density 3.0 gives 150f,
        // which callers truncate with toInt.
        return value * Resources.getSystem().displayMetrics.density
    }

    private fun runOnUiThread(block: () -> Unit) {
        // All view and field work goes through here; the order in which blocks run depends on
        // mainThreadExecutor.
        mainThreadExecutor.execute { block() }
    }

    private fun runOnBackgroundThread(block: () -> Unit) {
        // Used only to forward listener callbacks, so the Unity listener is called from the
        // background executor.
        backgroundThreadExecutor.execute { block() }
    }

    /**
     * Each callback converts core entities to DTOs inside the background block and then calls the
     * wrapped UnityBannerListener.
     */
    inner class BackgroundBannerListener internal constructor(
        val listener: UnityBannerListener
    ) : com.drabenex.xmediator.core.api.Banner.Listener {

        override fun onNetworkImpression(loadResult: LoadResult) {
            runOnBackgroundThread {
                listener.onNetworkImpression(LoadResultDto.from(loadResult))
            }
        }

        override fun onImpression(impressionData: ImpressionData) {
            runOnBackgroundThread {
                listener.onImpression(ImpressionDataDto.from(impressionData))
            }
        }

        override fun onPrebiddingFinished(result: PrebiddingResults) {
            runOnBackgroundThread {
                // Converts each prebid result in list order into an array element.
                val array = result.results.map { prebidResult -> prebidResult.toPrebidResultDto() }.toTypedArray()
                listener.onPrebiddingFinished(array)
            }
        }

        override fun onLoaded(loadResult: LoadResult) {
            runOnBackgroundThread {
                listener.onLoaded(LoadResultDto.from(loadResult))
            }
        }

        override fun onFailedToLoad(loadError: LoadError, loadResult: LoadResult?) {
            runOnBackgroundThread {
                // A null loadResult is passed on as null rather than converted.
                listener.onFailedToLoad(loadError.toErrorDto(), loadResult?.let { LoadResultDto.from(loadResult) })
            }
        }

        override fun onFailedToShow(showError: ShowError) {
            runOnBackgroundThread {
                listener.onFailedToShow(showError.toErrorDto())
            }
        }

        override fun onShowed() {
            runOnBackgroundThread {
                listener.onShowed()
            }
        }

        override fun onClicked() {
            runOnBackgroundThread {
                listener.onClicked()
            }
        }

        override fun onDismissed() {
            runOnBackgroundThread {
                listener.onDismissed()
            }
        }
    }

    /**
     * Returns zero insets below API 28, or when the activity, root insets or cutout is missing;
     * otherwise it returns the cutout's safe insets in pixels.
     */
    private fun getSafeInsets(): Insets {
        val insets = Insets()

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return insets
        }

        val window = activityRef.get()?.window ?: return insets
        val rootWindowInsets = window.decorView.rootWindowInsets ?: return insets
        val displayCutout = rootWindowInsets.displayCutout ?: return insets

        insets.apply {
            top = displayCutout.safeInsetTop
            left = displayCutout.safeInsetLeft
            bottom = displayCutout.safeInsetBottom
            right = displayCutout.safeInsetRight
        }

        return insets
    }

    /**
     * Mutable pixel margins filled in place by getSafeInsets and read by getLayoutParams.
     */
    private data class Insets(
        var top: Int = 0,
        var bottom: Int = 0,
        var left: Int = 0,
        var right: Int = 0
    )
}
