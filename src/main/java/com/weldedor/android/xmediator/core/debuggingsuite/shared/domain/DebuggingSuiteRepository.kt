package com.weldedor.android.xmediator.core.debuggingsuite.shared.domain

import com.drabenex.xmediator.core.api.entities.InitResult
import com.drabenex.xmediator.core.domain.core.AppDetails
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.initialization.entities.InitResponse
import com.drabenex.xmediator.core.domain.initialization.entities.Partner
import kotlinx.coroutines.flow.Flow

/**
 * What the debugging suite knows of the SDK's start: the outcome of initialization, the partners
 * it returned and the app details it ran with.
 */
interface DebuggingSuiteRepository {
    fun setInitializationResult(result: Either<InitResult.Error, InitResponse>)
    fun setAppDetails(appDetails: AppDetails)
    fun getInitializationStatus(): Flow<InitializationStatus>
    fun getAppDetails(): Flow<AppDetails>
    fun getPartners(): List<Partner>
}
