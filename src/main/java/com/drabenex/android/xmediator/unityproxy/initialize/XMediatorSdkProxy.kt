/*
 * Bridges calls from Unity to XMediatorSdk. Each public @JvmStatic entry point builds the SDK
 * entity from its DTO and calls the SDK inside a block handed to MainThreadExecutor, so the
 * conversion runs there too. During initialize, the Unity callback objects are wrapped in lambdas
 * that turn InitResult and MediationResult into DTOs and deliver them through
 * BackgroundThreadExecutor. The init block assigns both executors once, on first access to the
 * object.
 */
package com.drabenex.android.xmediator.unityproxy.initialize

import android.app.Activity
import android.content.Context

import com.drabenex.android.xmediator.unityproxy.dto.ConsentInformationDto
import com.drabenex.android.xmediator.unityproxy.dto.InitSettingsDto
import com.drabenex.android.xmediator.unityproxy.dto.UserPropertiesDto
import com.drabenex.android.xmediator.unityproxy.dto.toInitResultDto
import com.drabenex.android.xmediator.unityproxy.dto.toMediationResultDto
import com.drabenex.android.xmediator.unityproxy.executors.BackgroundThreadExecutor
import com.drabenex.android.xmediator.unityproxy.executors.MainThreadExecutor
import com.drabenex.xmediator.core.api.XMediatorSdk
import com.drabenex.xmediator.core.api.entities.InitResult
import com.drabenex.xmediator.core.api.entities.MediationResult
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger

import java.util.concurrent.Executor

/**
 * Covers initialize, which takes six parameters.
 */
@Suppress("LongParameterList")
object XMediatorSdkProxy {

    /**
     * Neither field has an initializer, so the init block at the end must assign both before any
     * method can use them.
     */
    private val backgroundThreadExecutor: Executor
    private val mainThreadExecutor: Executor

    @JvmStatic
    fun initialize(
        activity: Activity,
        unityVersion: String,
        appKey: String,
        initSettingsDto: InitSettingsDto,
        initCallback: UnityInitCallback,
        mediationCallback: UnityMediationCallback
    ) {
        // The DTO is converted inside the block, so an exception from toInitSettings is thrown on
        // the executor's thread, not in the Unity caller.
        runOnUiThread {
            val initSettings = initSettingsDto.toInitSettings()
            XMediatorSdk.initialize(
                activity,
                appKey,
                initSettings,
                initCallback(initCallback, unityVersion),
                mediationCallback(mediationCallback)
            )
        }
    }

    @JvmStatic
    fun setUserProperties(userProperties: UserPropertiesDto) {
        runOnUiThread {
            val userPropertiesEntity = userProperties.toUserProperties()
            XMediatorSdk.setUserProperties(userPropertiesEntity)
        }
    }

    @JvmStatic
    fun setConsentInformation(consentInformation: ConsentInformationDto) {
        runOnUiThread {
            val consentInformationEntity = consentInformation.toConsentInformation()
            XMediatorSdk.setConsentInformation(consentInformationEntity)
        }
    }

    @JvmStatic
    fun openDebuggerSuite(context: Context) {
        runOnUiThread { XMediatorSdk.openDebuggingSuite(context) }
    }

    // SDK callbacks are forwarded to Unity off the SDK's calling thread
    private fun initCallback(callback: UnityInitCallback, unityVersion: String): (InitResult) -> Unit =
        { initResult ->
            runOnBackgroundThread {
                callback.onInitCompleted(initResult.toInitResultDto())
                // Runs after onInitCompleted returns, in the same task, so if that callback
                // throws, the version is not logged.
                logUnityVersion(unityVersion)
            }
        }

    private fun mediationCallback(callback: UnityMediationCallback): (MediationResult) -> Unit =
        { mediationResult ->
            runOnBackgroundThread {
                callback.onMediationCompleted(mediationResult.toMediationResultDto())
            }
        }

    /**
     * Every public entry point goes through this, so all SDK calls share one executor.
     */
    private fun runOnUiThread(block: () -> Unit) {
        mainThreadExecutor.execute(block)
    }

    /**
     * Internal, so other code in the module can queue work on the same background executor.
     */
    internal fun runOnBackgroundThread(block: () -> Unit) {
        backgroundThreadExecutor.execute(block)
    }

    internal fun logUnityVersion(unityVersion: String) {
        XMediatorLogger.info(Category("INIT")) { "Unity version: $unityVersion" }
    }

    init {
        backgroundThreadExecutor = BackgroundThreadExecutor
        mainThreadExecutor = MainThreadExecutor
    }
}
