/*
 * Collects reports from two sources, the saved crash and ANR reports and the native crashes the
 * system recorded, and posts them with app, device, session, consent and stats context. Both lists
 * are read once before the request. After a success only those reports are cleared: saved ones are
 * deleted one by one and native ones are marked sent by time. A failure only logs a warning, so
 * everything stays for a later call.
 */
package com.drabenex.xmediator.core.infrastructure.errortracking.domain.action

import com.drabenex.xmediator.core.domain.consent.CMPEnrichedConsentRepository
import com.drabenex.xmediator.core.domain.core.AppDetails
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.initialization.SessionParamsRepository
import com.drabenex.xmediator.core.domain.tracking.GlobalStatService
import com.drabenex.xmediator.core.domain.userproperties.UserPropertiesService
import com.drabenex.xmediator.core.infrastructure.api.ErrorReportsApi
import com.drabenex.xmediator.core.infrastructure.dto.AppDTO
import com.drabenex.xmediator.core.infrastructure.dto.ConsentDTO
import com.drabenex.xmediator.core.infrastructure.dto.ErrorReportsRequestDTO
import com.drabenex.xmediator.core.infrastructure.dto.GlobalStatsDTO
import com.drabenex.xmediator.core.infrastructure.errortracking.common.errorTracking
import com.drabenex.xmediator.core.infrastructure.errortracking.crash.domain.repository.ErrorReportsRepository
import com.drabenex.xmediator.core.infrastructure.errortracking.domain.model.ErrorReport
import com.drabenex.xmediator.core.infrastructure.errortracking.domain.service.ErrorMessageBuilder
import com.drabenex.xmediator.core.infrastructure.errortracking.nativecrash.infrastructure.AndroidNativeCrashesRepository
import com.drabenex.xmediator.core.infrastructure.providers.AppStatusProviderDefault
import com.drabenex.xmediator.core.infrastructure.providers.DeviceProviderDefault
import com.drabenex.xmediator.core.utils.handleRequest
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Sends the saved error reports in one request. Only an answered request removes them, so the
 * reports of a failed send go again at the next start.
 */
internal class SendErrors(
    private val scope: CoroutineScope,
    private val errorsRepository: ErrorReportsRepository,
    private val nativeCrashesRepository: AndroidNativeCrashesRepository,
    private val errorMessageBuilder: ErrorMessageBuilder,
    private val errorReportsApi: ErrorReportsApi,
    private val appDetails: AppDetails,
    private val userPropertiesService: UserPropertiesService,
    private val sessionParamsRepository: SessionParamsRepository,
    private val deviceProvider: DeviceProviderDefault,
    private val appStatusProvider: AppStatusProviderDefault,
    private val test: Boolean,
    private val verbose: Boolean,
    private val cmpEnrichedConsentRepository: CMPEnrichedConsentRepository,
    private val globalStatService: GlobalStatService,
) {

    /**
     * Launches in the given scope and returns the Job, so callers can wait for it or cancel it.
     * When both sources are empty it returns at once and sends nothing.
     */
    fun execute(): Job = scope.launch {
        // Kept apart from nativeReports because the two sources are cleared differently after a
        // send.
        val fileReports = errorsRepository.findAll()
        val nativeReports = nativeCrashesRepository.findAll()
        val reports = fileReports + nativeReports
        if (reports.isEmpty()) return@launch

        // error() throws, so an answer with an unsuccessful status, such as 503, fails the block
        // instead of counting as sent.
        val result = handleRequest {
            val response = errorReportsApi.send(buildRequest(reports))
            if (!response.isSuccessful) error("${response.code()} - ${response.message()}")
        }
        when (result) {
            is Either.Success -> {
                // Deletes only the reports read at the start, so reports saved while the request
                // ran stay for the next send.
                fileReports.forEach { errorsRepository.delete(it) }
                // Moves the native crash mark to the latest sent crash, so findAll skips these
                // crashes next time.
                nativeCrashesRepository.markAsSent(nativeReports)
                XMediatorLogger.info(Category.errorTracking) { "${reports.size} error reports sent" }
            }
            is Either.Error -> XMediatorLogger.warning(Category.errorTracking) { "Error reports not sent: ${result.error.message}" }
        }
    }

    /**
     * Reads the context at send time, not when the errors happened. Session, user, device, consent
     * and stats therefore describe the current run, even for ANRs and native crashes from earlier
     * runs.
     */
    private suspend fun buildRequest(reports: List<ErrorReport>) = ErrorReportsRequestDTO(
        app = AppDTO.from(appDetails),
        test = test,
        verbose = verbose,
        sessionId = sessionParamsRepository.sessionId,
        userId = userPropertiesService.get()?.userId,
        device = deviceProvider.provide(),
        appStatus = appStatusProvider.provide(),
        consent = ConsentDTO.from(cmpEnrichedConsentRepository.get()),
        globalStats = GlobalStatsDTO.from(globalStatService.generateReport()),
        errors = reports.map {
            // message is the one-line summary from ErrorMessageBuilder. The date field is not
            // sent, only timestamp in seconds.
            ErrorReportsRequestDTO.Error(
                id = it.id,
                type = it.type,
                timestamp = it.timestamp,
                component = it.component,
                message = errorMessageBuilder.build(it),
                threadCount = it.threadCount,
                stacktrace = it.stacktrace,
                toggles = it.toggles,
            )
        },
    )
}
