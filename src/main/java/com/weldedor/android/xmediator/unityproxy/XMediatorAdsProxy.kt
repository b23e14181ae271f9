/*
 * Provides static entry points that forward SDK startup, user properties, consent and
 * debugging-suite requests to XMediatorAds. Startup and the setters are posted to the main-thread
 * executor and return immediately. The consent getter instead holds its caller until a coroutine
 * on the main dispatcher produces the value. When initialization finishes, its result is handed to
 * initCallbackBackground on the background executor rather than on the thread that reported it.
 */
package com.weldedor.android.xmediator.unityproxy

import android.app.Activity
import android.content.Context

import com.drabenex.android.xmediator.unityproxy.dto.ConsentInformationDto
import com.drabenex.android.xmediator.unityproxy.dto.InitSettingsDto
import com.drabenex.android.xmediator.unityproxy.dto.UserPropertiesDto
import com.drabenex.android.xmediator.unityproxy.executors.BackgroundThreadExecutor
import com.drabenex.android.xmediator.unityproxy.executors.MainThreadExecutor
import com.drabenex.android.xmediator.unityproxy.initialize.UnityInitCallback
import com.drabenex.xmediator.core.api.entities.InitResult
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.weldedor.android.xmediator.core.api.XMediatorAds

import java.util.concurrent.Executor

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

object XMediatorAdsProxy {
    private val backgroundThreadExecutor: Executor = BackgroundThreadExecutor
    private val mainThreadExecutor: Executor = MainThreadExecutor
    private val mainContext: CoroutineContext = Dispatchers.Main

    @JvmStatic
    fun startWith(
        activity: Activity,
        unityVersion: String,
        appKey: String,
        initSettingsDto: InitSettingsDto,
        initCallback: UnityInitCallback
    ) {
        // Fire-and-forget: startWith returns before initialization begins, and any exception
        // thrown by the posted block surfaces on the main executor's thread, not to this caller.
        runOnUiThread {
            XMediatorAds.startWith(
                activity = activity,
                appKey = appKey,
                initSettings = initSettingsDto.toInitSettings(),
                initCallback = initCallback(initCallback, unityVersion)
            )
        }
    }

    @JvmStatic
    fun setUserProperties(userProperties: UserPropertiesDto) {
        runOnUiThread { XMediatorAds.setUserProperties(userProperties.toUserProperties()) }
    }

    @JvmStatic
    fun setConsentInformation(consentInformation: ConsentInformationDto) {
        runOnUiThread { XMediatorAds.setConsentInformation(consentInformation.toConsentInformation()) }
    }

    @JvmStatic
    @Throws(InterruptedException::class)
    fun getConsentInformation(): ConsentInformationDto {
        // The calling thread waits until the block has run on the main dispatcher and its DTO
        // comes back.
        return runBlockingMainThread(getConsentInformationBlock)
    }

    @JvmStatic
    fun openDebuggerSuite(context: Context) {
        runOnUiThread {
            XMediatorAds.openDebuggingSuite(context)
        }
    }

    internal fun logUnityVersion(unityVersion: String) {
        XMediatorLogger.info(Category("INIT")) { unityVersionLogMessage(unityVersion) }
    }

    /**
     * Wraps the caller's callback and the version string in a lambda the SDK can call with an
     * InitResult. The lambda re-posts the handling to the background executor, so the thread
     * reporting the result does not run it.
     */
    private fun initCallback(
        callback: UnityInitCallback,
        unityVersion: String
    ): (initResult: InitResult) -> Unit {
        return { initResult ->
            runOnBackgroundThread {
                initCallbackBackground(callback, initResult, unityVersion)
            }
        }
    }

    private fun runOnUiThread(block: () -> Unit) {
        mainThreadExecutor.execute(block)
    }

    internal fun runOnBackgroundThread(block: () -> Unit) {
        backgroundThreadExecutor.execute(block)
    }

    @Throws(InterruptedException::class)
    private fun <T> runBlockingMainThread(block: () -> T): T = runBlocking(mainContext) { block() }
}
