/*
 * Image view that shows a picture fetched by URL through the injected image downloader.
 * setImageUrl clears the current picture and starts a coroutine on the main dispatcher that shows
 * each bitmap the downloader's flow emits. Only one load runs at a time: a new URL, detaching from
 * the window or onViewRecycled cancels it.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.shared.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import com.drabenex.xmediator.core.di.DIComponent
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.ImageDownloader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class RemoteImageView
    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0,
        defStyleRes: Int = 0,
    ) : ImageView(context, attrs, defStyleAttr, defStyleRes) {
        private val imageDownloader: ImageDownloader = DIComponent.imageDownloader
        private val coroutineScope = CoroutineScope(CoroutineDispatchers().main)
        // The current load, or null when none is running.
        private var job: Job? = null

        init {
            addOnAttachStateChangeListener(
                object: OnAttachStateChangeListener {
                    // Nothing restarts on reattach, so a cancelled load stays cancelled until
                    // setImageUrl is called again.
                    override fun onViewAttachedToWindow(view: View) { }

                    override fun onViewDetachedFromWindow(view: View) {
                        cancelPendingJobs()
                    }
                },
            )
        }

        fun setImageUrl(url: String) {
            cancelPendingJobs()
            // Clears the old picture so it is not shown while the new URL loads.
            setImageDrawable(null)
            job =
                coroutineScope.launch {
                    val image = imageDownloader.getImage(url)
                    image.collect { bitmap ->
                        this@RemoteImageView.setImageBitmap(bitmap)
                    }
                }
        }

        fun onViewRecycled() {
            cancelPendingJobs()
        }

        private fun cancelPendingJobs() {
            job?.cancel()
            job = null
        }
    }
