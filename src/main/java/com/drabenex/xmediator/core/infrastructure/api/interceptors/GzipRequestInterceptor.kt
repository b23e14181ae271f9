package com.drabenex.xmediator.core.infrastructure.api.interceptors

import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.Response
import okio.BufferedSink
import okio.GzipSink
import okio.buffer

/**
 * Compresses request bodies with gzip; requests without a body, or already encoded, go as they are.
 */
class GzipRequestInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val body = request.body
        if (body == null || request.header(CONTENT_ENCODING) != null) return chain.proceed(request)
        return chain.proceed(
            request.newBuilder()
                .header(CONTENT_ENCODING, "gzip")
                .method(request.method, body.gzip())
                .build()
        )
    }

    private fun RequestBody.gzip() = object : RequestBody() {
        override fun contentType(): MediaType? = this@gzip.contentType()

        // Unknown in advance, so the body goes chunked.
        override fun contentLength(): Long = -1

        override fun writeTo(sink: BufferedSink) {
            GzipSink(sink).buffer().use { this@gzip.writeTo(it) }
        }
    }

    private companion object {
        const val CONTENT_ENCODING = "Content-Encoding"
    }
}
