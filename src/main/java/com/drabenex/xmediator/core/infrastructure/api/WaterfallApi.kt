package com.drabenex.xmediator.core.infrastructure.api

import com.drabenex.xmediator.core.infrastructure.api.interceptors.PacingInterceptor
import com.drabenex.xmediator.core.infrastructure.dto.WaterfallRequestDTO
import com.drabenex.xmediator.core.infrastructure.dto.WaterfallResponseDTO
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

interface WaterfallApi {
    @POST("v1/waterfall")
    suspend fun find(@Body request: WaterfallRequestDTO): Response<WaterfallResponseDTO>

    /**
     * The same request under the back end's pacing: an answer of 429 is retried once after the
     * session's pacing sleep.
     */
    @Headers(PacingInterceptor.PACING_HEADER)
    @POST("v1/waterfall")
    suspend fun findX3m(@Body request: WaterfallRequestDTO): Response<WaterfallResponseDTO>
}
