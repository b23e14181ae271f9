package com.drabenex.xmediator.core.infrastructure.api.interceptors

import com.drabenex.xmediator.core.infrastructure.repositories.SessionParamsRepositoryDefault
import okhttp3.Interceptor
import okhttp3.Response

/**
 * For requests marked with the pacing header: when the back end answers 429 (too many requests),
 * waits the session's pacing sleep and asks once more. Other requests pass untouched.
 */
class PacingInterceptor(
    private val pacingSleepDuration: () -> Long = { SessionParamsRepositoryDefault.initParams.pacingSleepDuration },
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (request.header(HEADER_NAME) == null) return chain.proceed(request)
        val paced = request.newBuilder().removeHeader(HEADER_NAME).build()
        val response = chain.proceed(paced)
        if (response.code != TOO_MANY_REQUESTS) return response
        response.close()
        Thread.sleep(pacingSleepDuration())
        return chain.proceed(paced)
    }

    companion object {
        private const val HEADER_NAME = "X-XMediator-Pacing"
        private const val TOO_MANY_REQUESTS = 429
        const val PACING_HEADER = "$HEADER_NAME: true"
    }
}
