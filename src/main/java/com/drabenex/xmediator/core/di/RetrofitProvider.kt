/*
 * Builds the Retrofit client for the SDK backend. It uses DIComponent.xMediatorHost as the base
 * URL and Gson for JSON. Calls go through the client that InterceptorsSupplier.addInterceptors
 * returns for DIComponent.okHttpClient plus gzip, pacing and header interceptors.
 */
package com.drabenex.xmediator.core.di

import com.drabenex.xmediator.core.infrastructure.api.interceptors.GzipRequestInterceptor
import com.drabenex.xmediator.core.infrastructure.api.interceptors.HeaderInterceptor
import com.drabenex.xmediator.core.infrastructure.api.interceptors.InterceptorsSupplier
import com.drabenex.xmediator.core.infrastructure.api.interceptors.PacingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Works as a function object, so DI code can call it like a factory, and each invoke builds a new
 * Retrofit.
 */
internal object RetrofitProvider : () -> Retrofit {

    override fun invoke(): Retrofit {
        return Retrofit.Builder()
            .baseUrl(DIComponent.xMediatorHost)
            .addConverterFactory(GsonConverterFactory.create())
            .client(
                InterceptorsSupplier.addInterceptors(
                    DIComponent.okHttpClient,
                    listOf(
                        GzipRequestInterceptor(),
                        PacingInterceptor(),
                        HeaderInterceptor(
                            DIComponent::appKey,
                            DIComponent.xIfaProvider,
                            DIComponent.userPropertiesService,
                            DIComponent.deviceProvider,
                        ),
                    )
                )
            )
            .build()
    }

}
