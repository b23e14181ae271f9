package com.drabenex.xmediator.core.api

import android.app.Activity
import android.content.Context

import com.drabenex.xmediator.core.api.entities.ConsentInformation
import com.drabenex.xmediator.core.api.entities.InitResult
import com.drabenex.xmediator.core.api.entities.InitSettings
import com.drabenex.xmediator.core.api.entities.MediationResult
import com.drabenex.xmediator.core.api.entities.UserProperties
import com.drabenex.xmediator.core.di.DIComponent
import com.weldedor.android.xmediator.core.debuggingsuite.main.view.DebuggingSuiteActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The object that allows to configure different things about X-Mediator
 */
object XMediatorSdk {
    /**
     * Initialize X-Mediator.
     * @param activity The Activity instance.
     * @param appKey The X-Mediator app key for your current application.
     * @param initSettings The configuration settings that can be passed to X-Mediator.
     * @param initCallback The lambda to be called when X-Mediator finishes its initialization.
     * @param mediationCallback The lambda to be called after X-Mediator finishes the mediation initialization.
     */
    @JvmStatic
    @JvmOverloads
    fun initialize(
        activity: Activity,
        appKey: String,
        initSettings: InitSettings = InitSettings(),
        initCallback: (InitResult) -> Unit,
        mediationCallback: (MediationResult) -> Unit = {},
    ) {
        // All initialization work happens in the initializer. Completion is reported through the
        // callbacks, not the return value.
        DIComponent.initializer.initialize(
            activity = activity,
            appKey = appKey,
            initSettings = initSettings,
            initCallback = initCallback,
            mediationCallback = mediationCallback,
        )
    }

    /**
     * Set user properties.
     * @param userProperties The user properties.
     */
    @JvmStatic
    fun setUserProperties(userProperties: UserProperties) =
        DIComponent.userPropertiesServiceExternal.update(userProperties)

    /**
     * Stores consent without blocking the caller.
     */
    @JvmStatic
    fun setConsentInformation(consentInformation: ConsentInformation){
        // The save runs on a new IO coroutine that nothing waits for, so this returns before the
        // data is stored.
        CoroutineScope(Dispatchers.IO).launch {
            // getConsentInformation called right after this may still return the previous value
            // until the save finishes.
            DIComponent.consentRepository.save(consentInformation)
        }
    }

    /**
     * Reads the stored consent synchronously on the calling thread.
     */
    @JvmStatic
    fun getConsentInformation(): ConsentInformation = DIComponent.consentRepository.getSync()

    /**
     * Open debugging suite
     */
    @JvmStatic
    fun openDebuggingSuite(context: Context) = DebuggingSuiteActivity.launch(context)
}
