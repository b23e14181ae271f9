/*
 * Runs one pass of automated consent gathering through a CMP provider and saves a
 * CMPAutomationResult to the consent repository. runAutomatedConsentGathering resolves the
 * provider and starts a consent-info update. If ads can already be requested, it stops right
 * there. Otherwise it awaits the update, then gathers consent. Every normal exit path saves
 * exactly one status. CMPProviderContext carries the activity, application, provider and consent
 * settings between the private helpers.
 */
package com.drabenex.xmediator.core.domain.cmp

import android.app.Activity
import android.app.Application

import com.drabenex.xmediator.core.api.entities.ConsentInformation
import com.drabenex.xmediator.core.domain.consent.ConsentInformationRepository
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger

import java.lang.ref.WeakReference

import kotlinx.coroutines.CompletableDeferred

/**
 * cmpProviderFactory defaults to the shared CMPProviderFactory object, so only consentRepository
 * has to be supplied.
 */
class CMPAutomationService(
    private val cmpProviderFactory: CMPProviderFactory = CMPProviderFactory,
    private val consentRepository: ConsentInformationRepository
) {
    /**
     * Holds one run's inputs together with the resolved provider, so each helper gets the same set
     * of arguments.
     */
    private data class CMPProviderContext(
        val activityWeakReference: WeakReference<Activity>,
        val application: Application,
        val cmpProvider: CMPProvider,
        val consentInformation: ConsentInformation
    )

    suspend fun runAutomatedConsentGathering(
        activityWeakReference: WeakReference<Activity>,
        application: Application,
        consentInformation: ConsentInformation
    ) {
        /**
         * The factory returns null when creating the provider throws.
         */
        val cmpProvider = cmpProviderFactory.get()
        if (cmpProvider == null) {
            // This overload has no provider, so the saved result carries only the status code,
            // with no CMP name, version or canRequestAds flag.
            saveAutomationResult(CMPAutomationResult.StatusCode.InvalidClassname)
            return
        }
        val context = CMPProviderContext(activityWeakReference, application, cmpProvider, consentInformation)
        /**
         * The update is started before the canRequestAds check. On the early return below, the
         * deferred is never awaited.
         */
        val infoUpdateDeferred = requestConsentInfoUpdate(context)

        /**
         * If the provider already allows ad requests, gathering is skipped and
         * ConsentAlreadyGathered is saved.
         */
        if (canRequestAds(context)) {
            saveAutomationResult(context, CMPAutomationResult.StatusCode.ConsentAlreadyGathered)
            return
        }

        awaitRequestConsentInfo(context, infoUpdateDeferred)
    }

    private suspend fun awaitRequestConsentInfo(
        context: CMPProviderContext,
        infoUpdateDeferred: CompletableDeferred<Either<CMPError, Unit>>
    ) {
        // Suspends until the provider completes the deferred. A failure saves
        // RequirementsUpdateFailed, and consent is not gathered.
        when (val result = infoUpdateDeferred.await()) {
            is Either.Success -> launchGatherConsent(context)
            is Either.Error -> saveAutomationFailure(
                context,
                CMPAutomationResult.StatusCode.RequirementsUpdateFailed,
                result.error.reason
            )
        }
    }

    private suspend fun launchGatherConsent(context: CMPProviderContext) {
        // Success saves ConsentGathered. An error saves ConsentGatheringFailed, with the
        // provider's reason logged.
        when (val result = gatherConsentIfRequired(context)) {
            is Either.Success -> saveAutomationResult(
                context, CMPAutomationResult.StatusCode.ConsentGathered
            )

            is Either.Error -> saveAutomationFailure(
                context,
                CMPAutomationResult.StatusCode.ConsentGatheringFailed,
                result.error.reason
            )
        }
    }

    private suspend fun gatherConsentIfRequired(context: CMPProviderContext): Either<out CMPError, Unit> {
        XMediatorLogger.info(Category.cmpAutomation) { "gatherConsentIfRequired" }
        return context.cmpProvider.gatherConsentIfRequired(
            context.activityWeakReference,
            context.application
        )
    }

    private fun requestConsentInfoUpdate(context: CMPProviderContext): CompletableDeferred<Either<CMPError, Unit>> {
        XMediatorLogger.info(Category.cmpAutomation) { "requestConsentInfoUpdate" }
        return context.cmpProvider.requestConsentInfoUpdate(
            context.activityWeakReference,
            context.application,
            CMPParams(
                context.consentInformation.isChildDirected ?: false,
                context.consentInformation.cmpDebugSettings
            )
        )
    }

    private suspend fun saveAutomationFailure(
        context: CMPProviderContext,
        statusFailCode: CMPAutomationResult.StatusCode,
        reason: String
    ) {
        // The reason only reaches the log; the saved result records the status code alone.
        logError(reason)
        saveAutomationResult(context, statusFailCode)
    }

    private suspend fun saveAutomationResult(status: CMPAutomationResult.StatusCode) {
        log(status)
        consentRepository.save(CMPAutomationResult(status))
    }

    /**
     * canRequestAds is queried again at save time. After gathering, the stored flag therefore
     * reflects the provider's state once the form flow has finished.
     */
    private suspend fun saveAutomationResult(
        context: CMPProviderContext,
        status: CMPAutomationResult.StatusCode
    ) {
        log(status)
        consentRepository.save(
            CMPAutomationResult(
                status,
                context.cmpProvider.CMPName,
                context.cmpProvider.CMPVersion,
                canRequestAds(context)
            )
        )
    }

    private fun log(status: CMPAutomationResult.StatusCode) {
        XMediatorLogger.info(Category.cmpAutomation) {
            "Consent automation status was saved. Status code: $status."
        }
    }

    private fun canRequestAds(context: CMPProviderContext): Boolean {
        return context.cmpProvider.canRequestAds(
            context.activityWeakReference,
            context.application
        )
    }

    private fun logError(reason: String) {
        XMediatorLogger.error(Category.cmpAutomation) {
            "Consent automation failed. $reason"
        }
    }
}
