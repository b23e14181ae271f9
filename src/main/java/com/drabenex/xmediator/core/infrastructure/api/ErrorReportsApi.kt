/*
 * Sends error reports to the back end by POST to v1/errors and returns the raw Retrofit response.
 */
package com.drabenex.xmediator.core.infrastructure.api

import com.drabenex.xmediator.core.infrastructure.dto.ErrorReportsRequestDTO
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface ErrorReportsApi {
    @POST("v1/errors")
    suspend fun send(@Body request: ErrorReportsRequestDTO): Response<Unit>
}
