/*
 * Runs a Fullscreen ad through load and show with a fake AdBufferService. The test releases the
 * buffer's answer by completing a CompletableDeferred. While that answer is pending the ad counts
 * as loading; once it completes, the buffered TestAdapter becomes the ad to show. Every listener
 * callback is recorded as a string, so the final assertion checks the order of load and show
 * outcomes, including the refusals while loading and after the single use.
 */
package com.drabenex.xmediator.core.domain.fullscreen

import android.app.Activity
import com.drabenex.xmediator.core.api.entities.CustomProperties
import com.drabenex.xmediator.core.api.entities.ImpressionData
import com.drabenex.xmediator.core.api.entities.InstanceInformation
import com.drabenex.xmediator.core.api.entities.LoadError
import com.drabenex.xmediator.core.api.entities.LoadResult
import com.drabenex.xmediator.core.api.entities.ShowError
import com.drabenex.xmediator.core.api.listeners.LoadListener
import com.drabenex.xmediator.core.api.listeners.ShowListener
import com.drabenex.xmediator.core.domain.banner.AutorefreshTime
import com.drabenex.xmediator.core.domain.buffer.AdBufferService
import com.drabenex.xmediator.core.domain.buffer.entities.BufferConfiguration
import com.drabenex.xmediator.core.domain.core.Duration
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.TimeProvider
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.tracking.AdNotifierProvider
import com.drabenex.xmediator.core.domain.tracking.AdOpportunityTracker
import com.drabenex.xmediator.core.domain.waterfall.actions.TestAdapter
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.domain.waterfall.entities.result.AdConfiguration
import com.drabenex.xmediator.core.domain.waterfall.entities.result.InternalInstanceResult
import com.drabenex.xmediator.core.domain.waterfall.entities.result.InternalLoadResult
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallFailure
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallLoaded
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import com.drabenex.xmediator.core.utils.logging.AdTypeLogger
import java.lang.ref.WeakReference
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FullscreenTest {

    @Test
    fun showIsRefusedWhileLoadingAndOnceTheAdWasShown() = runTest {
        val dispatcher = StandardTestDispatcher(testScheduler)
        // Holding the buffer's answer in a deferred keeps load suspended until the test completes
        // it.
        val bufferedAd = CompletableDeferred<Either<WaterfallFailure, WaterfallLoaded>>()
        val buffer = object : AdBufferService {
            // start does nothing; only getAdBuffered matters to this test.
            override fun start(isTestEnabled: Boolean, isVerboseEnabled: Boolean, activityWeakReference: WeakReference<Activity>, config: BufferConfiguration) = Unit

            override suspend fun getAdBuffered(
                placementId: String, adType: AdType, activityWeakReference: WeakReference<Activity>, customProperties: CustomProperties?,
                loadListener: LoadListener?, adOpportunityTracker: AdOpportunityTracker?, test: Boolean, verbose: Boolean,
            ) = bufferedAd.await()
        }
        // Ties the notifier's timestamps to the runTest virtual clock.
        val time = object : TimeProvider {
            override fun nowInMilliseconds() = testScheduler.currentTime
        }
        val fullscreen = Fullscreen(
            uuid = "uuid",
            placementId = "interstitial-main",
            adType = AdType.INTERSTITIAL,
            dispatchers = CoroutineDispatchers(main = dispatcher, IO = dispatcher, computation = dispatcher),
            adTypeLogger = AdTypeLogger(AdType.INTERSTITIAL.longName, "uuid"),
            adNotifierProvider = AdNotifierProvider(loadResultNotifier = {}, timeProvider = time),
            resolveShowableAd = ResolveShowableAd("interstitial-main", AdType.INTERSTITIAL, WeakReference(null), adBufferService = buffer),
        )
        val events = mutableListOf<String>()
        fullscreen.loadListener = object : LoadListener {
            override fun onLoaded(loadResult: LoadResult) { events += "loaded" }
            override fun onFailedToLoad(loadError: LoadError, loadResult: LoadResult?) { events += "load failed: $loadError" }
        }
        fullscreen.showListener = object : ShowListener {
            override fun onShowed() { events += "showed" }
            override fun onFailedToShow(showError: ShowError) { events += "show failed: $showError" }
            override fun onImpression(impressionData: ImpressionData) { events += "impression" }
            override fun onClicked() { events += "clicked" }
            override fun onDismissed() { events += "dismissed" }
        }
        val activity = Robolectric.buildActivity(Activity::class.java).get()

        // load starts the buffer request, and runCurrent runs it up to the await on the pending
        // deferred.
        fullscreen.load()
        runCurrent()
        // Refused with ShowError.Loading, because the buffered ad has not arrived yet.
        fullscreen.show(activity)
        val adapter = TestAdapter(emptyMap())
        // A successful TestNetwork instance with eCPM 2 that loaded in 5 ms, carried in the load
        // result.
        val instance = InternalInstanceResult.Success(InstanceInformation("b", "TestNetwork", "TestNetwork", 2f), 5.milliseconds, null)
        val loadResult = InternalLoadResult("wf-1", "lid-1", listOf(instance), AdConfiguration(AutorefreshTime.Never), Duration.ZERO)
        // Completing the deferred gives getAdBuffered a fill, and runCurrent then resumes load,
        // which reports onLoaded.
        bufferedAd.complete(success(WaterfallLoaded(adapter, loadResult)))
        runCurrent()
        // TestAdapter's onShowed calls showed and then dismissed, and the impression is recorded
        // between them. No runCurrent follows these calls, so their callbacks arrive within the
        // calls themselves.
        fullscreen.show(activity)
        // The ad was already used, so a second show fails with ShowError.AlreadyUsed.
        fullscreen.show(activity)
        // A load after the show is refused with LoadError.AlreadyUsed.
        fullscreen.load()

        assertEquals(
            listOf(
                "show failed: ${ShowError.Loading}", "loaded", "showed", "impression", "dismissed",
                "show failed: ${ShowError.AlreadyUsed}", "load failed: ${LoadError.AlreadyUsed}",
            ),
            events,
        )
        // By this point the shown adapter has been destroyed.
        assertTrue(adapter.destroyed)
    }
}
