package com.drabenex.xmediator.core.infrastructure.api.networking

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * The base client of every request to the back end; callers add their interceptors on top of it.
 */
object OkHttpClientSupplier {

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .build()
    }

    fun getOkHttpClient(): () -> OkHttpClient = { client }

    private const val TIMEOUT_SECONDS = 10L
}
