package com.drabenex.xmediator.core.infrastructure.api.interceptors

import okhttp3.Interceptor
import okhttp3.OkHttpClient

object InterceptorsSupplier {
    /**
     * A client sharing the given one's pool and settings, with the interceptors added after its own
     * in list order.
     */
    fun addInterceptors(okHttpClient: OkHttpClient, interceptors: List<Interceptor>): OkHttpClient =
        okHttpClient.newBuilder().apply { interceptors.forEach { addInterceptor(it) } }.build()
}
