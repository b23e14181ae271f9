/*
 * Adds identifying headers to each outgoing request before passing it on. The app key comes from
 * the supplied function, X-Xifa from the XIfa provider, X-User-Id from the stored user properties,
 * and User-Agent from the device properties. Both providers are read once per request inside a
 * blocking call.
 */
package com.drabenex.xmediator.core.infrastructure.api.interceptors

import com.drabenex.android.xmediator.device_properties.domain.Key
import com.drabenex.android.xmediator.device_properties.domain.key
import com.drabenex.xmediator.core.domain.tracking.XIfaProvider
import com.drabenex.xmediator.core.domain.userproperties.UserPropertiesService
import com.drabenex.xmediator.core.infrastructure.providers.DeviceProviderDefault
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Names the app, the installation and the user on every request to the back end. It runs on
 * OkHttp's thread, so reading the providers may block there.
 */
internal class HeaderInterceptor(
    private val appKey: () -> String,
    private val xIfaProvider: XIfaProvider,
    private val userPropertiesService: UserPropertiesService,
    private val deviceProvider: DeviceProviderDefault,
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        // Both providers are awaited one after the other inside runBlocking. The pair is then
        // split into the XIfa header value and the device property map.
        val (xIfa, device) = runBlocking { xIfaProvider.provide() to deviceProvider.provide() }
        val builder = chain.request().newBuilder()
            .header("X-App-Key", appKey())
            .header("X-Xifa", xIfa)
        // X-User-Id is added only when user properties exist and hold a non-null userId. Otherwise
        // the header is left off rather than sent empty.
        userPropertiesService.get()?.userId?.let { builder.header("X-User-Id", it) }
        (device[key(Key.SOFTWARE_USER_AGENT)] as? String)?.takeIf { it.isNotEmpty() }?.let {
            // Only a non-empty String property is used. header() replaces any User-Agent already
            // set on the request, so any other type or an empty value leaves the request's agent
            // as it was.
            builder.header("User-Agent", it)
        }
        return chain.proceed(builder.build())
    }
}
