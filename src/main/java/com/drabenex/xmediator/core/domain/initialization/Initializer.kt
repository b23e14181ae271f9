/*
 * Starts the SDK and tracks its start-up state. Every initialize call first swaps in a fresh
 * remote logging appender, then uses InitializationState to choose one of four paths: reject a
 * different app key, replay a cached result, run the full one-time setup, or rerun only the
 * mediation network start-up. The full setup builds the DI graph on the caller's thread, then runs
 * the local logs, consent resolver, logger metadata, device properties, strict mode, consent
 * gathering and mediation networks in order on one IO coroutine. Results are recorded in
 * InitializationState before they are forwarded, so later calls can replay them, and a ReInit or
 * RequestFailed result reopens the state for a retry.
 */
package com.drabenex.xmediator.core.domain.initialization

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Build
import androidx.annotation.VisibleForTesting
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import com.drabenex.android.xmediator.device_properties.DeviceProperties
import com.drabenex.android.xmediator.device_properties.domain.CustomKey
import com.drabenex.android.xmediator.device_properties.domain.InfoLevel
import com.drabenex.android.xmediator.device_properties.domain.key
import com.drabenex.xmediator.core.api.entities.InitResult
import com.drabenex.xmediator.core.api.entities.InitSettings
import com.drabenex.xmediator.core.api.entities.MediationResult
import com.drabenex.xmediator.core.di.DIComponent
import com.drabenex.xmediator.core.domain.initialization.utils.init
import com.drabenex.xmediator.core.domain.logger.RemoteLoggingAppenderWrapper
import com.drabenex.xmediator.core.infrastructure.repositories.SharedPreferencesLoggerRepository
import com.drabenex.xmediator.core.domain.strictmode.StrictModeService
import com.drabenex.xmediator.core.infrastructure.api.interceptors.ResponseErrorLoggerInterceptor
import com.drabenex.xmediator.core.infrastructure.api.networking.OkHttpClientSupplier
import com.drabenex.xmediator.core.utils.AdvertisingIdRetriever
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.Metadata
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.core.utils.logging.appenders.LocalLoggingAppender
import com.drabenex.xmediator.healthcheck.HealthTracker
import java.lang.ref.WeakReference
import java.net.CookieManager
import java.net.CookiePolicy
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import okhttp3.JavaNetCookieJar
import okhttp3.OkHttpClient

/**
 * Each instance owns its InitializationState, so the one-time setup and the cached results belong
 * to that object, while the logger it registers with is global.
 */
class Initializer {

    private val initializationState = InitializationState()
    /**
     * The appender currently registered with XMediatorLogger; it is swapped on every initialize
     * call and refreshed by setupLogger.
     */
    private var remoteLoggerWrapper: RemoteLoggingAppenderWrapper? = null

    /**
     * Callbacks may fire synchronously (different key, cached result) or later from the IO
     * coroutine; a call that arrives while another attempt is still running gets no callback at
     * all.
     */
    fun initialize(
        activity: Activity,
        appKey: String,
        initSettings: InitSettings,
        initCallback: (InitResult) -> Unit,
        mediationCallback: (MediationResult) -> Unit,
    ) {
        // The appender of an earlier call is replaced, so each log line is sent once.
        remoteLoggerWrapper?.let { XMediatorLogger.removeLoggingAppender(it) }
        remoteLoggerWrapper =
            buildLoggerWrapper(activity, initSettings, appKey).also {
                XMediatorLogger.addLoggingAppender(it)
                setupLogger() // This will be enough for initial log
            }

        // Passed down as the init callback on both the setup and retry paths, so every result path
        // refreshes the logger first.
        fun handleInitCallback(result: InitResult) {
            setupLogger() // Whatever result, update logger before giving the result
            initCallback(result)
        }

        // Example: a first call with "A" stores "A"; a later call with "B" gets ReInit and leaves
        // the state untouched; once a ReInit or RequestFailed result clears the stored key, "B" is
        // accepted.
        if (initializationState.initializedWithDifferentKey(appKey)) {
            XMediatorLogger.warning(Category.init) {
                "XMediator was already initialized with a different app key: $appKey"
            }
            handleInitCallback(
                InitResult.Error.ReInit,
            )
        } else {
            // Written before the initialized check, so a repeat call with the same key only
            // rewrites the same value.
            initializationState.updateAppKey(appKey)

            // getAndSet returns the old value: the first caller sees false and goes on, and every
            // later caller sees true until updateInitResult resets the flag.
            if (initializationState.getAndSetIsInitialized()) {
                // A result that is neither Success nor ReInit/RequestFailed leaves the flag set
                // with nothing cached, so later calls also take the absent branch.
                initializationState.executeForPreviousInitialization(
                    onResultPresent = { result ->
                        XMediatorLogger.debug(Category.init) { "XMediator already initialized, returning previous result" }
                        handleInitCallback(result)
                        notifyMediationIfNeeded(mediationCallback)
                    },
                    onResultAbsent = {
                        XMediatorLogger.warning(Category.init) {
                            "XMediator initialization already in progress"
                        }
                    },
                )
                return
            }

            // The DI graph, logging and device setup run once per instance. After a failed attempt
            // only the app key is updated and the mediation network initialization is run again.
            if (initializationState.getAndSetInitialSetup()) {
                // Reached when an earlier attempt reset the initialized flag while initialSetup
                // stayed true, because initialSetup is never reset.
                retryXMediatorInit(
                    activity = activity,
                    initSettings = initSettings,
                    appKey = appKey,
                    initCallback = ::handleInitCallback,
                    mediationCallback = mediationCallback,
                )
            } else {
                initialSetup(
                    activity = activity,
                    initSettings = initSettings,
                    appKey = appKey,
                    initCallback = ::handleInitCallback,
                    mediationCallback = mediationCallback,
                )
            }
        }
    }

    /**
     * The verbose appender and the DI graph are set up before this returns; everything after the
     * launch runs sequentially, each suspend step finishing before the next.
     */
    private fun initialSetup(
        activity: Activity,
        initSettings: InitSettings,
        appKey: String,
        initCallback: (InitResult) -> Unit,
        mediationCallback: (MediationResult) -> Unit,
    ) {
        if (initSettings.verbose) {
            // Added only here, which runs once per instance, so verbose output is never duplicated
            // by repeat calls.
            XMediatorLogger.addLoggingAppender(LocalLoggingAppender())
        }

        // The supplier returns a factory; its client is rebuilt with an error-logging interceptor
        // and a cookie jar before the graph takes it.
        DIComponent.initialize(
            application = activity.application,
            appKey = appKey,
            clientVersion = initSettings.clientVersion,
            okHttpClient = OkHttpClientSupplier.getOkHttpClient().invoke().withErrorLoggingAndCookies(),
        )

        // The scope is not stored anywhere, so nothing here cancels this work.
        CoroutineScope(Dispatchers.IO).launch {
            initLocalLogs()
            initConsentResolver()
            XMediatorLogger.info(Category.init) {
                "Initializing XMediator with appKey: $appKey, settings: $initSettings"
            }
            XMediatorLogger.debug(Category.init) {
                "App visibility: ${this@Initializer.getAppVisibility()}"
            }

            // When the app is child-directed, getUserId yields null and xIfv comes from the
            // xIfaProvider instead.
            setLoggerMetadata(activity.applicationContext, userId = initSettings.getUserId())

            initializeDeviceProperties(activity)

            initializeStrictModeService()

            // Mediation networks are started only after consent gathering has returned.
            gatherUserConsentIfNecessary(initSettings, activity)

            initializeMediationNetworks(activity, initSettings, initCallback, mediationCallback)
        }
    }

    /**
     * Skips the DI graph, appenders, device properties and consent gathering; only the key is
     * refreshed and mediation start-up runs again.
     */
    private fun retryXMediatorInit(
        activity: Activity,
        initSettings: InitSettings,
        appKey: String,
        initCallback: (InitResult) -> Unit,
        mediationCallback: (MediationResult) -> Unit,
    ) {
        XMediatorLogger.info(Category.init) {
            "Retrying XMediator initialization with appKey: $appKey, settings: $initSettings"
        }
        // The key of the failed attempt may differ; the back-end requests from here on use this one.
        DIComponent.appKey = appKey
        CoroutineScope(Dispatchers.IO).launch {
            initializeMediationNetworks(activity, initSettings, initCallback, mediationCallback)
        }
    }

    /**
     * Does nothing unless consentInformation is present with CMP automation on; the activity is
     * wrapped in a WeakReference before it is handed over.
     */
    private suspend fun gatherUserConsentIfNecessary(
        initSettings: InitSettings,
        activity: Activity,
    ) {
        initSettings.consentInformation?.let { consentInformation ->
            if (consentInformation.isCMPAutomationEnabled) {
                DIComponent.cmpAutomationService.runAutomatedConsentGathering(
                    activityWeakReference = WeakReference(activity),
                    application = activity.application,
                    consentInformation = initSettings.consentInformation,
                )
            }
        }
    }

    private fun initializeMediationNetworks(
        activity: Activity,
        initSettings: InitSettings,
        initCallback: (InitResult) -> Unit,
        mediationCallback: (MediationResult) -> Unit,
    ) {
        // Each result is stored in InitializationState before the caller's callback runs, so a
        // caller that reacts to a result already sees the updated state.
        DIComponent.createInitialize(
            activity = activity,
            test = initSettings.test,
            verbose = initSettings.verbose,
        ).invoke(
            initSettings,
            { initResult ->
                initializationState.updateInitResult(initResult)
                initCallback(initResult)
            },
            { mediationResult ->
                initializationState.updateMediationResult(mediationResult)
                mediationCallback(mediationResult)
            },
        )
    }

    /**
     * Extends a copy made with newBuilder; the new CookieManager keeps cookies in memory and
     * accepts all of them, so they last only as long as this client.
     */
    private fun OkHttpClient.withErrorLoggingAndCookies(): OkHttpClient {
        val builder = newBuilder()
        builder.addInterceptor(ResponseErrorLoggerInterceptor())
        val cookieManager = CookieManager().apply { setCookiePolicy(CookiePolicy.ACCEPT_ALL) }

        return builder
            .cookieJar(
                JavaNetCookieJar(
                    cookieManager,
                ),
            )
            .build()
    }

    /**
     * coroutineScope returns only after the launched advertising id job has finished.
     * DeviceProperties is initialized before that job starts, so addCustomProperty acts on
     * initialized properties.
     */
    private suspend fun initializeDeviceProperties(activity: Activity) {
        coroutineScope {
            if (XMediatorToggles.devicePropertiesEnabled) {
                DeviceProperties.initialize(
                    activity.applicationContext as Application,
                    DeviceProperties.allProviders,
                )

                launch {
                    initializeAdvertisingId(activity)
                }
            }
            if (XMediatorToggles.healthTrackingEnabled) {
                // The logger is set before initialize so messages raised during tracker start-up
                // already go to XMediatorLogger.error.
                HealthTracker.logger = { message ->
                    XMediatorLogger.error { message }
                }
                HealthTracker.initialize(activity.applicationContext as Application)
            }
        }
    }

    /**
     * INITIALIZED, CREATED and DESTROYED fall below STARTED and give "background"; STARTED and
     * RESUMED give "foreground".
     */
    @VisibleForTesting
    internal fun getAppVisibility() =
        if (ProcessLifecycleOwner.get().lifecycle.currentState < Lifecycle.State.STARTED) {
            "background"
        } else {
            "foreground"
        }

    private fun initializeStrictModeService() {
        if (XMediatorToggles.detectStrictModeViolationsEnabled) {
            StrictModeService().initialize()
        }
    }

    private suspend fun initLocalLogs() {
        DIComponent.localLogsService.init()
    }

    @VisibleForTesting
    internal suspend fun initializeAdvertisingId(activity: Activity) {
        val advertisingId =
            AdvertisingIdRetriever().retrieveAdvertisingId(
                context = activity.applicationContext as Application,
            )
        // Stored under the ADS_IFA custom key at InfoLevel.LOW.
        DeviceProperties.addCustomProperty(key(CustomKey.ADS_IFA) to advertisingId, InfoLevel.LOW)
    }

    @VisibleForTesting
    internal fun notifyMediationIfNeeded(mediationCallback: (MediationResult) -> Unit) {
        // Replays the last stored mediation result to this caller; does nothing when no result has
        // arrived yet.
        initializationState.executeIfMediationResult { mediationResult ->
            mediationCallback(mediationResult)
        }
    }

    private suspend fun setLoggerMetadata(
        context: Context,
        userId: String?,
    ) {
        XMediatorLogger.setMetadata(
            Metadata(
                country = context.getDeviceCountry(),
                xIfv = userId ?: DIComponent.xIfaProvider.provide(),
            ),
        )
    }

    private fun setupLogger() {
        remoteLoggerWrapper?.update()
    }

    /**
     * This is built before the app key check, so even a rejected call replaces the appender with
     * one bound to its own key.
     */
    private fun buildLoggerWrapper(
        activity: Activity,
        initSettings: InitSettings,
        appKey: String,
    ): RemoteLoggingAppenderWrapper {
        val context = activity.applicationContext
        val sharedPreferencesLogger =
            SharedPreferencesLoggerRepository(
                context = context,
                advertisingId = initSettings.getUserId(),
                appKey = appKey,
            )
        return RemoteLoggingAppenderWrapper(sharedPreferencesLogger)
    }

    /**
     * A null isChildDirected counts as not child-directed; when it is true the user id reaches
     * neither the logger repository nor the metadata.
     */
    private fun InitSettings.getUserId() =
        if (consentInformation?.isChildDirected == true) {
            null
        } else {
            userProperties?.userId
        }

    /**
     * Below API 24 the single deprecated locale is used; otherwise the first entry of the locale
     * list. With en_US this gives "US", and a missing value gives "".
     */
    private fun Context.getDeviceCountry() =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            @Suppress("DEPRECATION")
            resources.configuration?.locale?.country
        } else {
            resources.configuration?.locales?.get(0)?.country
        } ?: ""

    private fun initConsentResolver() {
        DIComponent.consentResolver.init()
    }

    /**
     * The two flags are atomic, while the key and results are plain fields written from IO
     * callbacks and read on the caller's thread.
     */
    private class InitializationState {
        private val initialized = AtomicBoolean(false)
        private val initialSetup = AtomicBoolean(false)
        private var initializingAppKey: String? = null
        private var success: InitResult.Success? = null
        private var mediationResult: MediationResult? = null

        fun getAndSetIsInitialized() = initialized.getAndSet(true)

        fun getAndSetInitialSetup() = initialSetup.getAndSet(true)

        /**
         * A null key means no key is held, so any key is accepted.
         */
        fun initializedWithDifferentKey(appKey: String): Boolean {
            return initializingAppKey != null &&
                appKey != initializingAppKey
        }

        fun updateAppKey(appKey: String) {
            this.initializingAppKey = appKey
        }

        /**
         * ReInit and RequestFailed clear the key and the flag so the next call starts over. A
         * Success is cached and never cleared, and other errors change nothing.
         */
        fun updateInitResult(initResult: InitResult) {
            if (initResult == InitResult.Error.ReInit || initResult == InitResult.Error.RequestFailed) {
                initializingAppKey = null
                initialized.set(false)
            } else if (initResult is InitResult.Success) {
                success = initResult
            }
        }

        fun updateMediationResult(mediationResult: MediationResult) {
            this.mediationResult = mediationResult
        }

        fun executeIfMediationResult(block: (MediationResult) -> Unit) {
            mediationResult?.let(block)
        }

        fun executeForPreviousInitialization(
            onResultPresent: (InitResult.Success) -> Unit,
            onResultAbsent: () -> Unit,
        ) {
            // let returns Unit, which is non-null, so onResultAbsent runs only when no Success is
            // cached.
            success?.let(onResultPresent) ?: onResultAbsent()
        }
    }
}
