/*
 * Adapts Google's User Messaging Platform to the mediator's CMPProvider contract, turning UMP
 * callbacks and FormError values into Either results. requestConsentInfoUpdate builds request
 * parameters from CMPParams (the child-directed flag and an optional debug geography) and
 * completes a CompletableDeferred from UMP's success or failure callback. gatherConsentIfRequired
 * and showPrivacyOptionsForm suspend until the form callback fires, and handleFormResult maps that
 * callback's result. These three methods first resolve the weak activity reference, and they
 * return a code-999 error if it has been cleared. canRequestAds, isPrivacyFormAvailable and reset
 * act on UMP's consent information for the given context.
 */
package com.drabenex.xmediator.mediation.google_ads

import android.app.Activity
import android.app.Application
import android.content.Context
import com.drabenex.xmediator.core.api.entities.CMPDebugGeography
import com.drabenex.xmediator.core.domain.cmp.CMPError
import com.drabenex.xmediator.core.domain.cmp.CMPParams
import com.drabenex.xmediator.core.domain.cmp.CMPProvider
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.utils.wrapCallback
import com.google.android.ump.ConsentDebugSettings
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import java.lang.ref.WeakReference
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers

internal class XMediatorGoogleUMPCMPProvider : CMPProvider {

    override val CMPName: String = CMP_NAME

    override val CMPVersion: String = "22.5.0.2"

    /**
     * Reads consent state through the application context, so the activity reference is never
     * dereferenced here.
     */
    override fun canRequestAds(activityWeakReference: WeakReference<Activity>, application: Application) =
        UserMessagingPlatform.getConsentInformation(application).canRequestAds()

    /**
     * True only when UMP reports REQUIRED; NOT_REQUIRED and UNKNOWN both give false.
     */
    override fun isPrivacyFormAvailable(context: Context): Boolean =
        UserMessagingPlatform.getConsentInformation(context).privacyOptionsRequirementStatus ==
            ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED

    override fun requestConsentInfoUpdate(
        activityWeakReference: WeakReference<Activity>,
        application: Application,
        params: CMPParams,
    ): CompletableDeferred<Either<CMPError, Unit>> {
        // The deferred is returned at once. It is completed later by one UMP callback, or
        // completed immediately with the activity-not-found error if the weak reference is already
        // empty.
        return CompletableDeferred<Either<CMPError, Unit>>().also { deferredResult ->
            activityWeakReference.get()?.let { activity ->
                UserMessagingPlatform
                    .getConsentInformation(application)
                    .requestConsentInfoUpdate(
                        activity,
                        buildRequestParameters(params, context = application),
                        { deferredResult.complete(success(Unit)) },
                        { error -> deferredResult.complete(toRequirementsUpdateError(error)) },
                    )
            } ?: deferredResult.complete(activityNotFoundError())
        }
    }

    override fun reset(context: Context) {
        UserMessagingPlatform.getConsentInformation(context).reset()
    }

    override suspend fun gatherConsentIfRequired(
        activityWeakReference: WeakReference<Activity>,
        application: Application,
    ): Either<CMPError, Unit> {
        val activity = activityWeakReference.get() ?: return activityNotFoundError()
        // Adds Dispatchers.Main to the caller's context so the UMP form call is made on the main
        // thread. The coroutine resumes with handleFormResult's mapping of the callback argument.
        return wrapCallback(coroutineContext + Dispatchers.Main) { callback ->
            UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { formError ->
                callback.resume(handleFormResult(formError))
            }
        }
    }

    override suspend fun showPrivacyOptionsForm(
        activityWeakReference: WeakReference<Activity>,
        application: Application,
    ): Either<CMPError, Unit> {
        val activity = activityWeakReference.get() ?: return activityNotFoundError()
        return wrapCallback(coroutineContext + Dispatchers.Main) { callback ->
            UserMessagingPlatform.showPrivacyOptionsForm(activity) { formError ->
                callback.resume(handleFormResult(formError))
            }
        }
    }

    companion object {
        const val CMP_NAME = "UMP"

        /**
         * Message and code used by activityNotFoundError whenever the weak activity reference has
         * been cleared.
         */
        const val ACTIVITY_NOT_FOUND = "Activity not found."
        const val ACTIVITY_NOT_FOUND_CODE = 999
    }

    private fun buildRequestParameters(
        params: CMPParams,
        context: Context,
    ): ConsentRequestParameters {
        return ConsentRequestParameters.Builder()
            .setTagForUnderAgeOfConsent(params.isChildDirected)
            .setConsentDebugSettings(buildDebugSettings(params, context))
            .build()
    }

    /**
     * Returns the same ShowPrivacyFormFailed value from requestConsentInfoUpdate and from both
     * form methods.
     */
    private fun activityNotFoundError() = error(
        CMPError.ShowPrivacyFormFailed(code = ACTIVITY_NOT_FOUND_CODE, message = ACTIVITY_NOT_FOUND),
    )

    /**
     * A null FormError maps to success(Unit). Any non-null FormError becomes ShowPrivacyFormFailed
     * with its code and message.
     */
    private fun handleFormResult(error: FormError?): Either<CMPError, Unit> {
        return error?.let { formError ->
            toShowPrivacyFormError(formError)
        } ?: success(Unit)
    }

    /**
     * Returns null when CMPParams carries no debug settings or no geography, so no debug settings
     * are applied. For example, EEA yields DEBUG_GEOGRAPHY_EEA with forced testing on.
     */
    private fun buildDebugSettings(
        params: CMPParams,
        context: Context,
    ) = params.cmpDebugSettings?.cmpDebugGeography?.let {
        ConsentDebugSettings.Builder(context)
            .setDebugGeography(mapDebugGeography(it))
            .setForceTesting(true)
            .build()
    }

    /**
     * CMPDebugGeography values other than EEA and NotEEA fall to DEBUG_GEOGRAPHY_DISABLED.
     */
    private fun mapDebugGeography(geography: CMPDebugGeography): Int {
        return when (geography) {
            CMPDebugGeography.EEA -> ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA
            CMPDebugGeography.NotEEA -> ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_NOT_EEA
            else -> ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_DISABLED
        }
    }

    /**
     * Used only for failures of the consent-info update, keeping them apart from form errors.
     */
    private fun toRequirementsUpdateError(error: FormError) =
        error(CMPError.RequirementsUpdateFailed(code = error.errorCode, message = error.message))

    private fun toShowPrivacyFormError(error: FormError) =
        error(CMPError.ShowPrivacyFormFailed(code = error.errorCode, message = error.message))
}
