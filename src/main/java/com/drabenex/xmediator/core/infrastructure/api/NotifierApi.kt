/*
 * Posts notification events to v1/notify/{event}, with the event name in the path and a trace id
 * header. There are two forms: a plain call, and one that also carries PacingInterceptor's pacing
 * header. Both return the raw Retrofit response, so the caller has to check the status itself.
 */
package com.drabenex.xmediator.core.infrastructure.api

import com.drabenex.xmediator.core.infrastructure.api.interceptors.PacingInterceptor
import com.drabenex.xmediator.core.infrastructure.dto.NotificationPayloadDto
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path

internal interface NotifierApi {
    @POST("v1/notify/{event}")
    suspend fun notify(
        @Header(TRACE_ID_HEADER) traceId: String,
        @Path("event") event: String,
        @Body payload: NotificationPayloadDto,
    ): Response<Unit>

    @Headers(PacingInterceptor.PACING_HEADER)
    @POST("v1/notify/{event}")
    suspend fun notifyX3m(
        @Header(TRACE_ID_HEADER) traceId: String,
        @Path("event") event: String,
        @Body payload: NotificationPayloadDto,
    ): Response<Unit>

    companion object {
        // The header name both calls use to send the trace id.
        const val TRACE_ID_HEADER = "X-Trace-Id"
    }
}
