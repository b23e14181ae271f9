/*
 * Runs the SDK start-up sequence in a background coroutine. It stores consent and user properties,
 * fetches the remote init configuration, then either reports the error or applies the
 * configuration and reports success with the session id. After success it initializes the
 * early-init mediation partners in parallel and reports their results. Both callbacks run on the
 * main dispatcher. Applied settings land in the shared SessionParamsRepositoryDefault object and
 * in several repositories, and most optional steps are gated by XMediatorToggles flags.
 */
package com.drabenex.xmediator.core.domain.initialization

import android.app.Activity
import android.app.Application
import android.util.Log

import androidx.annotation.VisibleForTesting
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences

import com.drabenex.xmediator.core.api.entities.ConsentInformation
import com.drabenex.xmediator.core.api.entities.InitResult
import com.drabenex.xmediator.core.api.entities.InitSettings
import com.drabenex.xmediator.core.api.entities.MediationResult
import com.drabenex.xmediator.core.api.entities.NetworkInitResult
import com.drabenex.xmediator.core.api.entities.UserProperties
import com.drabenex.xmediator.core.domain.buffer.AdBufferService
import com.drabenex.xmediator.core.domain.buffer.entities.BufferConfiguration
import com.drabenex.xmediator.core.domain.consent.ConsentInformationRepository
import com.drabenex.xmediator.core.domain.core.AppDetails
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.TimeProvider
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.initialization.entities.InitParams
import com.drabenex.xmediator.core.domain.initialization.entities.InitResponse
import com.drabenex.xmediator.core.domain.initialization.entities.InitializationRequest
import com.drabenex.xmediator.core.domain.initialization.entities.Partner
import com.drabenex.xmediator.core.domain.initialization.entities.StatsParams
import com.drabenex.xmediator.core.domain.initialization.entities.toInitPartner
import com.drabenex.xmediator.core.domain.initialization.utils.init
import com.drabenex.xmediator.core.domain.logger.LocalLogsService
import com.drabenex.xmediator.core.domain.mediation.CachingMediationNetworkWrapperProvider
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.stats.StatsRepository
import com.drabenex.xmediator.core.domain.tracking.GlobalStatService
import com.drabenex.xmediator.core.domain.tracking.TestDeviceSettingsRepository
import com.drabenex.xmediator.core.domain.tracking.XIfaProvider
import com.drabenex.xmediator.core.domain.userproperties.UserPropertiesService
import com.drabenex.xmediator.core.domain.waterfall.actions.WaterfallCache
import com.drabenex.xmediator.core.infrastructure.errortracking.anr.domain.AnrHandler
import com.drabenex.xmediator.core.infrastructure.errortracking.crash.domain.CrashHandler
import com.drabenex.xmediator.core.infrastructure.errortracking.domain.action.SendErrors
import com.drabenex.xmediator.core.infrastructure.repositories.SessionParamsRepositoryDefault
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.logging.AppLifecycleLogger
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.DebuggingSuiteRepository
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.GestureDetector
import com.weldedor.android.xmediator.core.debuggingsuite.shared.infrastructure.debuggingSuite
import com.weldedor.android.xmediator.core.di.DIComponent
import com.weldedor.android.xmediator.core.domain.context.MediationActivity

import java.lang.ref.WeakReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Each invoke launches into coroutineScope, which defaults to a scope on the IO dispatcher, so all
 * the suspending steps below run off the main thread unless a different scope is injected.
 */
internal class Initialize(
    private val sessionManager: SessionManager,
    private val coroutineDispatchers: CoroutineDispatchers,
    private val initializationRequestFactory: InitializationRequestFactory,
    private val mediationNetworkWrapperProvider: CachingMediationNetworkWrapperProvider,
    private val initializationRepository: InitializationRepository,
    private val application: Application,
    private val activityWeakReference: WeakReference<Activity>,
    @VisibleForTesting internal val timeProvider: TimeProvider,
    private val statsRepository: StatsRepository,
    private val userPropertiesService: UserPropertiesService,
    private val coroutineScope: CoroutineScope = CoroutineScope(coroutineDispatchers.IO),
    private val crashHandler: CrashHandler,
    private val anrHandler: AnrHandler,
    private val sendErrors: SendErrors,
    private val appLifecycleLogger: AppLifecycleLogger,
    private val consentRepository: ConsentInformationRepository,
    private val adBufferService: AdBufferService,
    private val remoteConfigRepository: RemoteConfigRepository,
    private val waterfallCache: WaterfallCache,
    private val xIfaProvider: XIfaProvider,
    private val localLogsService: LocalLogsService,
    private val debuggingSuiteRepository: DebuggingSuiteRepository,
    private val appDetails: AppDetails,
    private val testDeviceSettingsRepository: TestDeviceSettingsRepository,
    private val gestureDetector: GestureDetector,
    private val dataStore: DataStore<Preferences>,
    private val globalStatService: GlobalStatService
) {

    // Returns the launched Job right away, so the caller is not blocked. On a fetch error it
    // reports the error and stops, so no configuration, error tracking or network init happens. On
    // success, initCallback receives the session id before any partner is initialized, and
    // mediationCallback fires only after every early-init partner has finished or timed out.
    operator fun invoke(
        initSettings: InitSettings,
        initCallback: (InitResult) -> Unit,
        mediationCallback: (MediationResult) -> Unit,
    ): Job =
        coroutineScope.launch {

            globalStatService.start()

            subscribeToAppLifecycle()

            // The data store is handed over before updateConsent and cleanSavedIsChildDirected
            // call into the same repository.
            consentRepository.setDataStore(dataStore)
            // Consent and user properties are recorded before the init request is built and sent.
            updateConsent(initSettings.consentInformation)

            updateUserProperties(initSettings.userProperties)

            val request = initializationRequestFactory.build(initSettings.placementIds)
            val response = fetchInitConfigurations(request)

            // This cleanup runs after the fetch whether it succeeded or failed.
            if (XMediatorToggles.isCleanSavedIsChildDirectedEnabled) {
                consentRepository.cleanSavedIsChildDirected()
            }

            // App details are recorded for the debugging suite in both outcomes, before the branch
            // on the response.
            setUpDebuggerSuiteAppDetails(appDetails)

            if (response is Either.Error) {
                logInitMessageFailure()
                setUpDebuggerSuiteInitializationError(response.error)
                XMediatorLogger.error(Category.init) { "X3M SDK initialization failure with error: ${response.error}." }
                // The callback is switched to the main dispatcher. When it returns, execution
                // resumes on the launching scope's dispatcher.
                withContext(coroutineDispatchers.main) {
                    initCallback(response.error)
                }
                // Ends the coroutine here, so the success block below cannot run after a failure.
                return@launch
            }
            if (response is Either.Success) {
                val initResponse = response.value
                // Local log settings are updated first, before any of the success-path logging.
                enableLocalLogs(initResponse)
                logInitMessageSuccess()
                // Must finish before setupInitConfigurations, because createAndWait suspends until
                // the activity exists.
                initMediationActivity()
                setupInitConfigurations(initResponse)
                setupErrorTracking()
                XMediatorLogger.info(Category.init) { "X3M SDK initialization success." }
                withContext(coroutineDispatchers.main) {
                    initCallback(InitResult.Success(initResponse.sessionId))
                }

                // Suspends until all early-init partners report or time out.
                val result = initializeNetworks(initResponse)
                XMediatorLogger.info(Category.init) { "Mediation initialization results: ${result.networks.map { it.toNetworkResultMessage() }}" }
                withContext(coroutineDispatchers.main) {
                    mediationCallback(result)
                }

                // The ad buffer starts only after the mediation callback has been delivered.
                startBufferService(initSettings, initResponse.bufferConfiguration)
                setUpDebuggerSuiteInitializationSuccessful(initResponse)
            }
        }

    // Every repository error becomes InitResult.Error.RequestFailed. The HTTP error's message
    // survives only in the warning log.
    private suspend fun fetchInitConfigurations(initializationRequest: InitializationRequest): Either<InitResult.Error, InitResponse> {
        XMediatorLogger.debug(Category.init) { "Fetching init configurations with: [distribution=${initializationRequest.distribution}, placementIds=${initializationRequest.placementIds}]" }
        return when (val result = initializationRepository.find(initializationRequest)) {
            is Either.Error -> {
                val httpError = result.error
                XMediatorLogger.warning(Category.init) { "Fetching init configurations error: ${httpError.message}" }
                error(InitResult.Error.RequestFailed)
            }
            is Either.Success -> success(result.value)
        }
    }

    // Skipped when the host activity has already been garbage collected or the toggle is off. In
    // those cases the default activity stays enabled.
    private suspend fun initMediationActivity() {
        val activity = activityWeakReference.get()
        if (activity != null && XMediatorToggles.useMediationActivity) {
            MediationActivity.createAndWait(activity)
            DIComponent.disableDefaultActivity()
        }
    }

    private fun startBufferService(
        initSettings: InitSettings,
        config: BufferConfiguration?
    ) {
        // All three conditions must hold. For example, a config whose placementsConfigurations
        // list is empty does not start the buffer even with the toggle on.
        if (XMediatorToggles.isBufferEnabled && config != null && config.placementsConfigurations.isNotEmpty()) {
            adBufferService.start(
                isTestEnabled = initSettings.test,
                isVerboseEnabled = initSettings.verbose,
                activityWeakReference = activityWeakReference,
                config = config
            )
        }
    }

    private suspend fun setUpDebuggerSuiteInitializationSuccessful(
        initResponse: InitResponse
    ) {
        // Shake detection additionally requires the device to be a registered test device and its
        // own toggle to be set.
        if (XMediatorToggles.isDebuggerSuiteEnabled) {
            debuggingSuiteRepository.setInitializationResult(success(initResponse))
            logInAppTestingNetwork()

            if (testDeviceSettingsRepository.isTestDevice() &&
                XMediatorToggles.isDebuggerSuiteShakeDetectionEnabled
            ) {
                gestureDetector.start(activityWeakReference)
            }
        }
    }

    private suspend fun logInAppTestingNetwork() {
        // Uses the fully qualified DIComponent from the drabenex package, not the imported
        // weldedor DIComponent. A null selection logs nothing.
        val selectedNetwork = com.drabenex.xmediator.core.di.DIComponent.getSelectedNetwork.execute()
        selectedNetwork?.let {
            XMediatorLogger.info(Category.debuggingSuite) { "In-app testing network selected: $it" }
        }
    }

    private fun setUpDebuggerSuiteAppDetails(appDetails: AppDetails) {
        if (XMediatorToggles.isDebuggerSuiteEnabled) {
            debuggingSuiteRepository.setAppDetails(appDetails)
        }
    }

    private fun setUpDebuggerSuiteInitializationError(error: InitResult.Error) {
        if (XMediatorToggles.isDebuggerSuiteEnabled) {
            // Wraps the init error in an Either error so the debugging suite stores the same
            // result type as on success.
            debuggingSuiteRepository.setInitializationResult(error(error))
        }
    }

    // A null argument leaves previously saved consent untouched.
    private suspend fun updateConsent(consentInformation: ConsentInformation?) {
        consentInformation?.let { consentRepository.save(it) }
    }

    private suspend fun subscribeToAppLifecycle() {
        appLifecycleLogger.subscribeToLifecycleEvents()
    }

    // Each tracker is enabled independently. Pending errors are sent if at least one is on. For
    // example, crash tracking on and ANR tracking off enables only crashHandler and still runs
    // sendErrors.
    private fun setupErrorTracking() {
        val shouldTrackCrashes = XMediatorToggles.crashTrackingEnabled
        val shouldTrackANRs = XMediatorToggles.anrTrackingEnabled

        if (shouldTrackCrashes) {
            crashHandler.enable()
        }

        if (shouldTrackANRs) {
            anrHandler.enable()
        }

        if (shouldTrackCrashes || shouldTrackANRs) {
            sendErrors.execute()
        }
    }

    private fun updateUserProperties(userProperties: UserProperties?) {
        userProperties?.let { userPropertiesService.update(it) }
    }

    // coroutineScope does not return until every async child has completed. Note that the log line
    // counts all partners, not only the early-init ones.
    private suspend fun initializeNetworks(initResponse: InitResponse): MediationResult =
        coroutineScope {
            XMediatorLogger.info(Category.init) { "Pre-initializing networks parallel: ${initResponse.partners.size} networks." }

            // Only early-init partners are started here; a partner exceeding the init timeout reports InitTimeout.
            initResponse.partners
                .filter { it.earlyInit }
                .map { partner: Partner ->
                    async {
                        // Each partner gets its own initTimeout window, so one slow partner yields
                        // InitTimeout for itself only. awaitAll keeps the results in the filtered
                        // partner order.
                        withTimeoutOrNull(initResponse.initTimeout) {
                            attemptNetworkInit(partner)
                        }
                            ?: NetworkInitResult.create(
                                name = partner.name,
                                result = error(AdapterLoadError.InitTimeout)
                            )
                    }
                }
                .awaitAll()
                .let { MediationResult(networks = it) }
        }

    // Writes the response into the process-wide SessionParamsRepositoryDefault object that other
    // components read.
    private suspend fun setupInitConfigurations(initResponse: InitResponse) {
        sessionManager.updateInactiveSessionTime(
            requestedTime = initResponse.maxSessionBackgroundTime
        )

        SessionParamsRepositoryDefault.apply {
            sessionId = initResponse.sessionId
            initParams = InitParams(
                initTimeout = initResponse.initTimeout,
                auctionTimeout = initResponse.auctionTimeout,
                pacingSleepDuration = initResponse.pacingSleepDuration
            )
            statsParams = StatsParams.fromStats(initResponse.stats)
            partners = initResponse.partners
            // Both retry settings are overwritten with the same value only when the response
            // carries one. Otherwise any earlier values stay as they are.
            initResponse.retryLoadConfiguration?.also { retryLoadConfiguration ->
                this.retryLoadConfiguration = retryLoadConfiguration
                fullscreenAdsRetryConfiguration = retryLoadConfiguration
            }
        }

        statsRepository.initLocalStore()
        remoteConfigRepository.save(initResponse.remoteConfig)

        // A null economicArea leaves the stored value as it was.
        initResponse.economicArea?.let { consentRepository.updateEconomicArea(it) }

        // Runs last, after the stats store and remote config have been saved.
        clearCircuitBreakerCache()
    }

    private suspend fun clearCircuitBreakerCache() {
        if (XMediatorToggles.isCleanWaterfallCacheEnabled) {
            waterfallCache.clean()
        }
    }

    // The default initTime is taken when the call starts, so the logged duration covers both the
    // wrapper lookup and the network's own init.
    private suspend fun attemptNetworkInit(
        partner: Partner,
        initTime: Long = timeProvider.nowInMilliseconds()
    ): NetworkInitResult {
        // Wrappers are looked up by partner.classname, while results are reported under
        // partner.name.
        val wrapper = mediationNetworkWrapperProvider.get(name = partner.classname)

        val initResult = when (wrapper) {
            is Either.Error -> error(wrapper.error)
            is Either.Success -> {
                wrapper.value.initIfRequired(partner.toInitPartner(), application, activityWeakReference)
            }
        }

        return NetworkInitResult.create(partner.name, initResult)
            .also {
                XMediatorLogger.debug(Category.init) { "Mediation [${it.name}] initialization result: [${it.toNetworkResultMessage()}], time: ${timeProvider.nowInMilliseconds() - initTime}ms" }
            }
    }

    // Uses android.util.Log directly, so the message appears regardless of XMediatorLogger
    // settings.
    private fun logInitMessageFailure() {
        Log.e("[WeldeDor]", "X3M SDK initialization failure.")
    }

    private suspend fun logInitMessageSuccess() {
        if (XMediatorToggles.initMessageLogEnabled) {
            Log.i("[WeldeDor]", "X3M SDK initialization success.")
            // The Xifa is fetched only when the init-message toggle is on.
            val xIfa = xIfaProvider.provide()
            Log.i("[WeldeDor]", "Xifa: $xIfa")
        }
    }

    private suspend fun enableLocalLogs(initResponse: InitResponse) {
        localLogsService.update(initResponse)
    }

    // Formats one result for logging. For example, a successful partner "A" gives "A success", and
    // a failed one gives "A failed with error " followed by the error's message.
    @VisibleForTesting
    fun NetworkInitResult.toNetworkResultMessage() = when (this) {
        is NetworkInitResult.Success -> "$name success"
        is NetworkInitResult.Failure -> "$name failed with error ${error.message}"
    }
}
