/*
 * Fetches a waterfall from the API and maps the response to the domain Waterfall. find chooses the
 * endpoint from the pacing toggle, builds the request DTO and runs the call inside handleRequest,
 * whose declared result is an Either of HttpError or Waterfall. mapWaterfall converts the DTO and
 * fills absent optional fields with fixed defaults.
 */
package com.drabenex.xmediator.core.infrastructure.repositories

import com.drabenex.xmediator.core.api.entities.HttpError
import com.drabenex.xmediator.core.domain.banner.AutorefreshTime
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.waterfall.WaterfallRepository
import com.drabenex.xmediator.core.domain.waterfall.entities.request.WaterfallRequest
import com.drabenex.xmediator.core.domain.waterfall.entities.result.Waterfall
import com.drabenex.xmediator.core.infrastructure.api.WaterfallApi
import com.drabenex.xmediator.core.infrastructure.dto.WaterfallRequestDTO
import com.drabenex.xmediator.core.infrastructure.dto.WaterfallResponseDTO
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.handleRequest

import retrofit2.Response

internal class WaterfallRepositoryDefault(
    private val api: WaterfallApi,
) : WaterfallRepository {

    override suspend fun find(waterfallRequest: WaterfallRequest): Either<HttpError, Waterfall> {
        return handleRequest {
            val response = if (!XMediatorToggles.isWaterfallPacingEnabled) {
                api.find(WaterfallRequestDTO.from(waterfallRequest))
            } else {
                api.findX3m(WaterfallRequestDTO.from(waterfallRequest))
            }
            response.mapWaterfall()
        }
    }

    private fun Response<WaterfallResponseDTO>.mapWaterfall(): Waterfall {
        body().apply {
            // A non-success status or a missing body throws IllegalStateException with the text
            // "code - message", for example "500 - Internal Server Error". The throw happens
            // inside the handleRequest block.
            if (!isSuccessful || this == null) {
                error("${code()} - ${message()}")
            }
            return Waterfall(
                waterfallId = waterfallId,
                lifecycleId = lifecycleId,
                instances = instances.map { it.toConfiguration() },
                confidenceThreshold = confidence?.threshold?.toInt() ?: -1,
                confidenceTimeout = confidence?.timeout ?: Long.MAX_VALUE,
                autorefreshTime = getAutorefreshTime(this),
                notifyParams = notifyParams,
                fastImpressionInstances = fastImpressionInstances?.map { it.toConfiguration() },
                viewabilityConfiguration = viewability?.toConfiguration(),
            )
        }
    }

    // A refresh value of zero is treated as missing
    private fun getAutorefreshTime(body: WaterfallResponseDTO) =
        body.autoRefresh.let { if (it != 0L) it else null }
            .let {
                // If the toggle allows disabling, a missing or zero value gives Never. Otherwise
                // it falls back to 30000 milliseconds, so an autoRefresh of 0 yields
                // Milliseconds(30000).
                if (XMediatorToggles.isAllowBannerDisableAutorefresh()) {
                    it?.let { AutorefreshTime.Milliseconds(it) } ?: AutorefreshTime.Never
                } else {
                    AutorefreshTime.Milliseconds(it ?: 30000)
                }
            }

}
