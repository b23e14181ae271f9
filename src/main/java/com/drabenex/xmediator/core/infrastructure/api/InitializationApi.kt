package com.drabenex.xmediator.core.infrastructure.api

import com.drabenex.xmediator.core.infrastructure.dto.InitializationRequestDTO
import com.drabenex.xmediator.core.infrastructure.dto.InitializationResponseDTO
import retrofit2.http.Body
import retrofit2.http.POST

interface InitializationApi {
    /**
     * A non-2xx answer, such as 404 for an unknown app key, throws retrofit2.HttpException.
     */
    @POST("v1/init")
    suspend fun find(@Body request: InitializationRequestDTO): InitializationResponseDTO
}
