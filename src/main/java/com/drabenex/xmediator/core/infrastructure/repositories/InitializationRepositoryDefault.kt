/*
 * Fetches the initialization response and applies its side effects before returning it, with
 * handleRequest wrapping the block's result into an Either of HttpError or InitResponse. The
 * returned toggles go to the shared XMediatorToggles and decide whether the logger repository is
 * cleared or saved. The names of bidding partners are then stored in the prebid partner
 * repository.
 */
package com.drabenex.xmediator.core.infrastructure.repositories

import com.drabenex.xmediator.core.api.entities.HttpError
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.initialization.InitializationRepository
import com.drabenex.xmediator.core.domain.initialization.entities.InitResponse
import com.drabenex.xmediator.core.domain.initialization.entities.InitializationRequest
import com.drabenex.xmediator.core.domain.initialization.entities.PartnerMode
import com.drabenex.xmediator.core.domain.initialization.utils.init
import com.drabenex.xmediator.core.infrastructure.api.InitializationApi
import com.drabenex.xmediator.core.infrastructure.dto.InitializationRequestDTO
import com.drabenex.xmediator.core.utils.handleRequest
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger

internal class InitializationRepositoryDefault(
    private val api: InitializationApi,
    private val loggerRepository: LoggerRepository,
    private val prebidPartnerRepository: PrebidPartnersRepository
) : InitializationRepository {

    override suspend fun find(initializationRequest: InitializationRequest): Either<HttpError, InitResponse> =
        handleRequest {
            val responseDto = api.find(
                InitializationRequestDTO.from(initializationRequest)
            )
            val toggles = responseDto.toggles
            XMediatorToggles.setInternalToggles(toggles)
            logToggles()
            // Reset is checked before enable, so when both toggles arrive the stored logger data
            // is cleared first and then saved with the new toggles.
            if (toggles.contains("xmediator_x3m_remote_logging_reset")) loggerRepository.clear()
            if (toggles.contains("xmediator_x3m_remote_logging_enabled")) loggerRepository.save(toggles)
            
            val initResponse = responseDto.toInitResponse()
            savePrebidPartnersNames(initResponse)
            initResponse
        }

    private fun logToggles() {
        XMediatorLogger.debug(Category.init) {
            "Internal toggles updated"
        }
    }

    /**
     * Keeps only client-bidding and server-bidding partners and saves their names as one list; for
     * example, A (CLIENT_BIDDING), B (any other mode) and C (SERVER_BIDDING) save [A, C]. An empty
     * list is still saved when no partner bids.
     */
    private fun savePrebidPartnersNames(initResponse: InitResponse){
        initResponse.partners.filter {
            it.mode == PartnerMode.CLIENT_BIDDING || it.mode == PartnerMode.SERVER_BIDDING
        }.map {
            it.name
        }.also {
            prebidPartnerRepository.save(it)
        }
    }
}
