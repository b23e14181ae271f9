/*
 * Loads one ad adapter for a waterfall step. It looks up a cached network wrapper by the config's
 * class name, initializes that network on the main dispatcher, builds a Loadable through the
 * factory with enriched params, and waits on the main dispatcher for the adapter's load callback.
 * Two entry points share this chain. loadWithListener reports to an AdapterResultListener and
 * swaps the timeout callback as the phases change, while load returns its result and times the
 * steps with a TimeControl. A failed load destroys the adapter before the error is returned, and
 * the loadable field keeps the adapter from loadWithListener until it fails, is cancelled or
 * destroy() runs.
 */
package com.drabenex.xmediator.core.domain.waterfall.actions

import android.app.Activity
import android.app.Application
import android.os.Handler
import android.os.Looper
import com.drabenex.xmediator.core.domain.core.Duration
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.TimeControl
import com.drabenex.xmediator.core.domain.core.TimeControlWithTimeoutBlock
import com.drabenex.xmediator.core.domain.core.TimeProvider
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.initialization.entities.toInitPartner
import com.drabenex.xmediator.core.domain.mediation.CachingMediationNetworkWrapperProvider
import com.drabenex.xmediator.core.domain.mediation.MediationNetworkWrapper
import com.drabenex.xmediator.core.domain.mediation.adapters.Loadable
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.waterfall.entities.request.WaterfallAdapterConfiguration
import com.drabenex.xmediator.core.domain.waterfall.entities.result.AdapterLoadResult.Failure
import com.drabenex.xmediator.core.domain.waterfall.entities.result.AdapterLoadResult.Success
import com.drabenex.xmediator.core.infrastructure.repositories.LocalParamsPrebidRepository
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import java.lang.ref.WeakReference
import kotlinx.coroutines.withContext
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * The default runOnMainThread posts each action to the main looper through a new Handler, so the
 * action runs later on the main thread rather than inline in the caller.
 */
internal class AdapterLoader(
    private var uuid: String,
    private val cachingMediationNetworkWrapperProvider: CachingMediationNetworkWrapperProvider,
    private val dispatchers: CoroutineDispatchers,
    internal val application: Application,
    internal val activityWeakReference: WeakReference<Activity>,
    internal val runOnMainThread: (() -> Unit) -> Unit = { action ->
        Handler(Looper.getMainLooper()).post { action() }
    },
    private val loadableFactory: LoadableFactory,
    private val timeProvider: TimeProvider,
) {
    // Holds the adapter from the latest loadWithListener call so destroy() can release it; only
    // loadAdapterWithTimeout stores an adapter here, so adapters created by load() never appear in
    // this field.
    private var loadable: Loadable? = null

    // Looks up the repository with the value under LOCAL_PARAMS_ID_KEY when that value is a
    // String, falling back to an empty string, and passes the full config params along with it.
    private fun getParams(config: WaterfallAdapterConfiguration): Map<String, Any> {
        // The repository hands out the local params only once and forgets them afterwards
        return LocalParamsPrebidRepository.getAndForget(
            config.params[LocalParamsPrebidRepository.LOCAL_PARAMS_ID_KEY] as? String ?: "",
            config.params
        )
    }

    // The timeControl defaults to one built from config.timeout; the outcome, including any
    // timeout, reaches the caller only through the listener.
    suspend fun loadWithListener(
        config: WaterfallAdapterConfiguration,
        listener: AdapterResultListener,
        timeControl: TimeControlWithTimeoutBlock = TimeControlWithTimeoutBlock(config.timeout)
    ) {
        XMediatorLogger.debug(
            Category.AdapterLoader
        ) { "($uuid) ${config.name} (iid:" + config.id + ") $config" }
        // Starts the time control with a callback that posts an InitTimeout failure to the
        // listener; loadAdapterWithTimeout later replaces that callback with one that reports
        // Timeout.
        timeControl.run {
            runOnMainThread { listener.onFailure(createInitTimeoutError(config)) }
        }
        // Latency is measured from here, so it spans wrapper lookup, initialization, adapter
        // creation and load: 120 ms of init followed by 300 ms of load reports about 420 ms.
        val initStart = timeProvider.nowInMilliseconds()
        // A missing wrapper or a failed init stops the chain here, and each later step only passes
        // that error along.
        val networkResult: Either<AdapterLoadError, MediationNetworkWrapper> =
            when (val wrapperResult = cachingMediationNetworkWrapperProvider.get(config.classname)) {
                is Either.Error -> error(wrapperResult.error)
                is Either.Success -> {
                    val networkWrapper = wrapperResult.value
                    when (val initResult = initializeNetwork(networkWrapper, config)) {
                        is Either.Error -> error(initResult.error)
                        is Either.Success -> success(networkWrapper)
                    }
                }
            }
        val loadableResult: Either<AdapterLoadError, Loadable> = when (networkResult) {
            is Either.Error -> error(networkResult.error)
            is Either.Success -> {
                val networkWrapper = networkResult.value
                log(config) { "Network initialized, creating adapter" }

                // The adapter gets a fresh HashMap. If getParams returns {LOCAL_PARAMS_ID_KEY:
                // "k", "floor": 1.0}, the adapter receives floor plus ad_instance_uuid,
                // ad_instance_partner_name and ad_instance_iid, but not the id key.
                loadableFactory.create(
                    networkWrapper,
                    config.copy(params = HashMap(getParams(config).filterKeys { it != LocalParamsPrebidRepository.LOCAL_PARAMS_ID_KEY }).apply {
                        put("ad_instance_uuid", uuid)
                        put("ad_instance_partner_name", config.name)
                        put("ad_instance_iid", config.id)
                    }),
                    application,
                    activityWeakReference
                )
            }
        }
        // Only a created adapter reaches the timed load step; an earlier error becomes the load
        // result unchanged.
        val loadResult: Either<AdapterLoadError, Pair<Loadable, String>> = when (loadableResult) {
            is Either.Error -> error(loadableResult.error)
            is Either.Success -> loadAdapterWithTimeout(loadableResult.value, config, timeControl, listener)
        }
        val duration = Duration.fromMilliseconds(timeProvider.nowInMilliseconds() - initStart)
        // A load that ends before the timeout stops it from firing later. Called on the current
        // coroutine context, not through runOnMainThread.
        timeControl.setCallback {}
        // The result is delivered on the calling coroutine's context, while timeout failures are
        // posted through runOnMainThread.
        notifyResult(toLoadResult(loadResult, config, duration), listener)
    }

    // Turns the adapter's callback API into a suspend call that resumes with the adapter paired
    // with its creative id, or with the adapter's error.
    private suspend fun awaitLoad(loadable: Loadable): Either<AdapterLoadError, Pair<Loadable, String>> =
        suspendCancellableCoroutine { continuation ->
            loadable.loadListener = object : LoadableListener {
                // Each callback detaches the listener before resuming, so a second callback from
                // the adapter cannot resume the continuation again, which would throw.
                override fun onLoaded(creativeId: String) {
                    loadable.loadListener = null
                    continuation.resume(success(loadable to creativeId))
                }

                override fun onFailedToLoad(adapterLoadError: AdapterLoadError) {
                    loadable.loadListener = null
                    continuation.resume(error(adapterLoadError))
                }
            }
            // The listener is attached before load() runs, so a callback fired synchronously
            // inside load() is still caught.
            try {
                // Errors thrown by the adapter's load method end the load as unexpected
                loadable.load()
            } catch (e: Throwable) {
                // Detached and resumed with Unexpected, so the caller receives an error result
                // instead of the exception, and a later callback from the adapter is dropped.
                loadable.loadListener = null
                continuation.resume(error(AdapterLoadError.Unexpected))
                XMediatorLogger.warning {
                    "AdapterLoader: Unexpected error was thrown running adapter's load method:\n${e.stackTraceToString()}"
                }
                XMediatorLogger.debug {
                    "AdapterLoader: Unexpected error was thrown running adapter's load method:\n${e.stackTraceToString()}"
                }
            }
            // On cancellation the listener and the loadable field are cleared, so a late callback
            // is ignored and a later destroy() finds no adapter to destroy.
            continuation.invokeOnCancellation {
                loadable.loadListener = null
                this@AdapterLoader.loadable = null
            }
        }

    // Stores the adapter in the field so destroy() can reach it, then swaps the timeout callback
    // from InitTimeout to Timeout for the load phase.
    private suspend fun loadAdapterWithTimeout(
        loadable: Loadable,
        config: WaterfallAdapterConfiguration,
        timeControl: TimeControlWithTimeoutBlock,
        listener: AdapterResultListener
    ): Either<AdapterLoadError, Pair<Loadable, String>> {
        this.loadable = loadable
        timeControl.setCallback {
            runOnMainThread { listener.onFailure(createTimeoutError(config)) }
        }
        return when (val loadResult = loadAdapter(loadable)) {
            is Either.Success -> success(loadResult.value)
            is Either.Error -> {
                // The load error is kept unless destroying the adapter fails as well. The field is
                // cleared, so destroy() does not destroy the adapter a second time.
                this.loadable = null
                val destroyResult: Either<AdapterLoadError, Unit> = destroyAdapter(loadable)
                when (destroyResult) {
                    is Either.Error -> error(destroyResult.error)
                    is Either.Success -> error(loadResult.error)
                }
            }
        }
    }

    // Follows the same chain as loadWithListener but returns its result instead of calling a
    // listener; one TimeControl built from config.timeout wraps the init step and the load step
    // and later supplies the elapsed time.
    suspend fun load(
        config: WaterfallAdapterConfiguration
    ): Either<Failure, Success> {
        val stopper = TimeControl(config.timeout, timeProvider)
        XMediatorLogger.debug(
            Category.AdapterLoader
        ) { "($uuid) ${config.name} (iid:" + config.id + ") $config" }

        val networkResult: Either<AdapterLoadError, MediationNetworkWrapper> =
            when (val wrapperResult = cachingMediationNetworkWrapperProvider.get(config.classname)) {
                is Either.Error -> error(wrapperResult.error)
                is Either.Success -> {
                    val networkWrapper = wrapperResult.value
                    // The stopper is handed InitTimeout for the init step, while the load step
                    // below passes no error of its own.
                    when (val initResult = stopper.run(AdapterLoadError.InitTimeout) {
                        initializeNetwork(networkWrapper, config)
                    }) {
                        is Either.Error -> error(initResult.error)
                        is Either.Success -> success(networkWrapper)
                    }
                }
            }
        val loadableResult: Either<AdapterLoadError, Loadable> = when (networkResult) {
            is Either.Error -> error(networkResult.error)
            is Either.Success -> {
                val networkWrapper = networkResult.value
                log(config) { "Network initialized, creating adapter" }

                loadableFactory.create(
                    networkWrapper,
                    config.copy(params = HashMap(getParams(config).filterKeys { it != LocalParamsPrebidRepository.LOCAL_PARAMS_ID_KEY }).apply {
                        put("ad_instance_uuid", uuid)
                        put("ad_instance_partner_name", config.name)
                        put("ad_instance_iid", config.id)
                    }),
                    application,
                    activityWeakReference
                )
            }
        }
        val loadResult: Either<AdapterLoadError, Pair<Loadable, String>> = when (loadableResult) {
            is Either.Error -> error(loadableResult.error)
            is Either.Success -> {
                // Unlike loadAdapterWithTimeout, this path does not store the adapter in the
                // field, so destroy() cannot reach it after a successful load.
                val loadable = loadableResult.value
                when (val adapterResult = stopper.run { loadAdapter(loadable) }) {
                    is Either.Success -> success(adapterResult.value)
                    is Either.Error -> {
                        // The load error is kept unless destroying the adapter fails as well
                        val destroyResult: Either<AdapterLoadError, Unit> = destroyAdapter(loadable)
                        when (destroyResult) {
                            is Either.Error -> error(destroyResult.error)
                            is Either.Success -> error(adapterResult.error)
                        }
                    }
                }
            }
        }
        // Latency here comes from the stopper's elapsed time, not from the separate clock readings
        // that loadWithListener takes.
        return toLoadResult(loadResult, config, stopper.elapsedTime())
    }

    // Maps the internal result to the waterfall's Failure or Success and logs either outcome;
    // Success takes the adapter and the creative id from the pair.
    private fun toLoadResult(
        either: Either<AdapterLoadError, Pair<Loadable, String>>,
        config: WaterfallAdapterConfiguration,
        latency: Duration
    ): Either<Failure, Success> = when (either) {
        is Either.Error -> {
            log(config) { "Failed to load: ${either.error}" }
            error(
                Failure(
                    latency,
                    either.error,
                    config
                )
            )
        }

        is Either.Success -> {
            log(config) { "Loaded" }
            success(
                Success(
                    latency,
                    either.value.first,
                    either.value.second,
                    config
                )
            )
        }
    }

    // The wrapper's init call is made on the main dispatcher, and its result is returned
    // unchanged.
    internal suspend fun initializeNetwork(
        networkWrapper: MediationNetworkWrapper,
        config: WaterfallAdapterConfiguration
    ): Either<AdapterLoadError, Unit> = withContext(dispatchers.main) {
        networkWrapper.initIfRequired(config.toInitPartner(), application, activityWeakReference)
    }

    // The load and its callbacks are awaited on the main dispatcher, so loadable.load() is always
    // called from that context.
    internal suspend fun loadAdapter(loadable: Loadable): Either<AdapterLoadError, Pair<Loadable, String>> {
        return withContext(dispatchers.main) {
            awaitLoad(loadable)
        }
    }

    // Destroys the adapter on the main dispatcher and reports success; an exception thrown by
    // destroy() propagates to the caller instead of becoming an error result.
    private suspend fun destroyAdapter(loadable: Loadable) =
        withContext(dispatchers.main) {
            loadable.destroy()
            success(Unit)
        }

    // Both timeout failures report config.timeout as their latency instead of a measured duration,
    // so a 3-second timeout yields a Failure that carries 3 seconds.
    internal fun createTimeoutError(config: WaterfallAdapterConfiguration) =
        Failure(config.timeout, AdapterLoadError.Timeout, config)

    internal fun createInitTimeoutError(config: WaterfallAdapterConfiguration) =
        Failure(config.timeout, AdapterLoadError.InitTimeout, config)

    // Calls the listener directly on the current thread, without runOnMainThread.
    private fun notifyResult(
        either: Either<Failure, Success>,
        listener: AdapterResultListener
    ) {
        when (either) {
            is Either.Success -> listener.onSuccess(either.value)
            is Either.Error -> listener.onFailure(either.error)
        }
    }

    // Destroys the adapter stored by loadWithListener, if there is one, and clears the field, so a
    // second call does nothing.
    suspend fun destroy() {
        loadable?.let {
            destroyAdapter(it)
        }
        loadable = null
    }

    // Prefixes each info message with the uuid, partner name and config id, matching the debug
    // lines at the start of both load methods.
    private fun log(config: WaterfallAdapterConfiguration, message: () -> String) {
        XMediatorLogger.info(Category.AdapterLoader) {
            "($uuid) ${config.name} (iid:" + config.id + ") " + message()
        }
    }
}
