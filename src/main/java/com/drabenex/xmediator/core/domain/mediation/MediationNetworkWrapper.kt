/*
 * Wraps a single ad network so that it is initialized through one shared job and so that its
 * adapters are built with current consent data. initIfRequired first asks the network whether it
 * is already initialized, passing consent-enriched params. If it is not, concurrent callers share
 * one job launched on the IO dispatcher under a mutex, wait for it, and then read the shared
 * initResult. A failed result is kept and returned to later callers without another attempt. The
 * create methods reject networks that are not MediationNetwork, then add consent and adapter
 * toggles to the params before delegating.
 */
package com.drabenex.xmediator.core.domain.mediation

import android.app.Activity
import android.app.Application
import android.content.Context
import com.drabenex.xmediator.core.api.Banner
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.consent.CMPEnrichedConsentRepository
import com.drabenex.xmediator.core.domain.consent.addConsentInformation
import com.drabenex.xmediator.core.domain.consent.putAdapterToggles
import com.drabenex.xmediator.core.domain.consent.putConsent
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.core.TimeProvider
import com.drabenex.xmediator.core.domain.initialization.entities.InitPartner
import com.drabenex.xmediator.core.domain.mediation.adapters.InitializableNetwork
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.core.domain.stats.StatsRepository
import com.drabenex.xmediator.core.domain.tracking.XIfaProvider
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class MediationNetworkWrapper(
    private val initializableNetwork: InitializableNetwork,
    private val coroutineDispatchers: CoroutineDispatchers,
    private val statsRepository: StatsRepository,
    private val consentRepository: CMPEnrichedConsentRepository,
    private val timeProvider: TimeProvider,
    private val xIfaProvider: XIfaProvider,
) {

    /**
     * Assigned only by launchInitJob, inside the mutex.
     */
    private lateinit var initJob: Job
    /**
     * Written from inside the job, so callers must join initJob before reading it. Once it holds
     * an Error, initIfRequired returns that error without launching again.
     */
    private lateinit var initResult: Either<AdapterLoadError, Unit>
    private val mutex = Mutex()

    fun getInitializableNetwork(): InitializableNetwork = initializableNetwork

    suspend fun initIfRequired(
        initPartner: InitPartner,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, Unit> {

        val consent = consentRepository.get()
        val partnerWithConsentInformation = initPartner.addConsentInformation(consent)

        // If the isInitialized check itself fails, its error is returned as is and no
        // initialization is attempted.
        return when (val result = initializableNetwork.isInitialized(partnerWithConsentInformation.params.putAdapterToggles(), application)) {
            is Either.Success -> if (result.value) {
                success(Unit)
            } else {
                if (hasFailed()) {
                    initResult
                } else {
                    // A single init job is shared; concurrent callers wait for its result
                    mutex.withLock {
                        // A completed job is no longer active. If the network still reports that
                        // it is not initialized after a successful run, the next caller therefore
                        // starts a fresh job.
                        if (jobNotStarted()) {
                            launchInitJob(partnerWithConsentInformation, application, activityWeakReference)
                        }
                    }
                    // Joining happens outside the lock, so waiting callers do not hold the mutex.
                    // Every waiter then reads the same initResult.
                    initJob.join()
                    initResult
                }
            }
            is Either.Error -> error(result.error)
        }
    }

    /**
     * The isInitialized guard avoids reading the lateinit property before any job has assigned it.
     */
    private fun hasFailed(): Boolean = ::initResult.isInitialized && initResult is Either.Error

    private fun jobNotStarted(): Boolean {
        // The isInitialized guard covers the first call, before any job exists.
        val jobStarted = ::initJob.isInitialized && initJob.isActive
        return !jobStarted
    }

    private fun launchInitJob(
        initPartner: InitPartner,
        applicationContext: Context,
        activity: WeakReference<Activity>,
    ) {
        // The job runs in its own new scope rather than the caller's. If a waiting caller is
        // cancelled, the initialization itself keeps running.
        initJob = CoroutineScope(coroutineDispatchers.IO)
            .launch {
                initResult = try {
                    val startTimestamp = timeProvider.nowInMilliseconds()
                    // The xifa map is added last, so on a duplicate key its value overrides the
                    // toggle-enriched params.
                    initializableNetwork.initialize(initPartner.params.putAdapterToggles() + addXIfa(), applicationContext, activity)
                        .also { result ->
                            if (result is Either.Success) {
                                // Elapsed time is recorded only on success. For example, a start
                                // of 1000 ms and an end of 1350 ms records 350.
                                statsRepository.addInitializedNetwork(initPartner.name, timeProvider.nowInMilliseconds() - startTimestamp)
                            }
                        }
                } catch (e: Throwable) {
                    // Any Throwable from initialization is logged and turned into an
                    // Initialization error, so joiners always find initResult assigned.
                    XMediatorLogger.error { "Network initialization failed: ${e.message}" }
                    error(AdapterLoadError.Initialization)
                }
            }
    }

    /**
     * Adds a "xifa" entry only when the toggle is on. Otherwise it contributes nothing to the
     * merged params.
     */
    private suspend fun addXIfa(): Map<String, Any?> =
        if (XMediatorToggles.xifaInAdapterEnabled) {
            mapOf("xifa" to xIfaProvider.provide())
        } else {
            emptyMap()
        }

    suspend fun createInterstitialAdapter(
        params: Map<String, Any>,
        application: Application,
        activityWeakReference: WeakReference<Activity>,
    ): Either<AdapterLoadError, InterstitialAdapter> {

        // Networks that only support initialization cannot create ads and get UnsupportedType.
        if (initializableNetwork !is MediationNetwork) return error(AdapterLoadError.UnsupportedType)

        val consent = consentRepository.get()
        // A new WeakReference is made to the same activity, so the caller's reference object is
        // not handed to the network.
        return initializableNetwork.createInterstitialAdapter(params.putConsent(consent).putAdapterToggles(), application, WeakReference(activityWeakReference.get()))
    }

    suspend fun createRewardedAdapter(
        params: Map<String, Any>,
        application: Application,
        activityWeakReference: WeakReference<Activity>,
    ): Either<AdapterLoadError, RewardedAdapter> {

        if (initializableNetwork !is MediationNetwork) return error(AdapterLoadError.UnsupportedType)

        val consent = consentRepository.get()
        return initializableNetwork.createRewardedAdapter(params.putConsent(consent).putAdapterToggles(), application, WeakReference(activityWeakReference.get()))
    }

    suspend fun createBannerAdapter(
        bannerSize: Banner.Size,
        params: Map<String, Any>,
        application: Application,
        activityWeakReference: WeakReference<Activity>,
    ): Either<AdapterLoadError, BannerAdapter> {

        if (initializableNetwork !is MediationNetwork) return error(AdapterLoadError.UnsupportedType)

        // The public banner size is converted to the domain size before consent is read and the
        // adapter is requested.
        val size = BannerSize.from(bannerSize)
        val consent = consentRepository.get()
        return initializableNetwork.createBannerAdapter(size, params.putConsent(consent).putAdapterToggles(), application, WeakReference(activityWeakReference.get()))
    }
}
