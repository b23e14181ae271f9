/*
 * Forwards each request unchanged. When the status is outside 200–299, it logs an ApiRequest error
 * with the method, URL, code, message and up to 1024 bytes of the body.
 */
package com.drabenex.xmediator.core.infrastructure.api.interceptors

import com.drabenex.xmediator.core.utils.ApiRequest
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Logs every unsuccessful answer with the start of its body; the response itself is left unread.
 */
class ResponseErrorLoggerInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        if (!response.isSuccessful) {
            // peekBody copies at most MAX_BODY_BYTES into a separate buffer, so the caller can
            // still read the whole body. If peeking throws, the log line carries an empty body
            // instead.
            val body = runCatching { response.peekBody(MAX_BODY_BYTES).string() }.getOrDefault("")
            XMediatorLogger.error(Category.ApiRequest) {
                "${response.request.method} ${response.request.url} failed: ${response.code} ${response.message} $body"
            }
        }
        return response
    }

    private companion object {
        const val MAX_BODY_BYTES = 1024L
    }
}
