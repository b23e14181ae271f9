/*
 * Stores the initialization outcome and the app details for the debugging suite. Status and
 * details live in state flows that replay their latest value to each new collector. The partner
 * list is a plain field, read on demand by getPartners.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.shared.infrastructure

import com.drabenex.xmediator.core.api.entities.InitResult
import com.drabenex.xmediator.core.domain.core.AppDetails
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.initialization.entities.InitResponse
import com.drabenex.xmediator.core.domain.initialization.entities.Partner
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.DebuggingSuiteRepository
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.InitializationStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull

/**
 * Held for the life of the process; the partners are set before the status, so a collector that
 * sees Success also sees the partners of that initialization.
 */
class InMemoryDebuggingSuiteRepository : DebuggingSuiteRepository {
    /**
     * Volatile makes each newly assigned list visible to readers on other threads without a lock.
     */
    @Volatile
    private var partners: List<Partner> = emptyList()
    private val initializationStatus = MutableStateFlow<InitializationStatus>(InitializationStatus.NotInitialized)
    /**
     * Starts null so that getAppDetails can hold collectors back until setAppDetails is first
     * called.
     */
    private val appDetails = MutableStateFlow<AppDetails?>(null)

    override fun setInitializationResult(result: Either<InitResult.Error, InitResponse>) {
        // A failure clears the partners, so a failure that follows a success leaves no partners of
        // the earlier run behind.
        when (result) {
            is Either.Success -> {
                partners = result.value.partners
                // StateFlow drops a value equal to the current one. A second Success, even with
                // new partners, therefore emits nothing and GetNetworksInfo doesn't map again.
                initializationStatus.value = InitializationStatus.Success
            }
            is Either.Error -> {
                partners = emptyList()
                initializationStatus.value = InitializationStatus.Failed
            }
        }
    }

    override fun setAppDetails(appDetails: AppDetails) {
        this.appDetails.value = appDetails
    }

    override fun getInitializationStatus(): Flow<InitializationStatus> = initializationStatus

    /**
     * filterNotNull hides the initial null. Collectors wait for the first real details and then
     * get each change.
     */
    override fun getAppDetails(): Flow<AppDetails> = appDetails.filterNotNull()

    override fun getPartners(): List<Partner> = partners
}
