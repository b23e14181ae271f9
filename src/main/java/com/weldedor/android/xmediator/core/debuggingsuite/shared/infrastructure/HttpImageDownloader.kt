/*
 * Fetches a bitmap by URL on the IO dispatcher, checking an in-memory LRU cache first and storing
 * each successful decode. Failures end quietly: a non-200 answer or any exception is logged at
 * debug level, and the flow completes without emitting.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.shared.infrastructure

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.ImageDownloader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/**
 * Downloads images over HTTP and keeps the last ones in memory, so list rows that show the same
 * network logo fetch it once.
 */
class HttpImageDownloader(
    private val coroutineDispatchers: CoroutineDispatchers,
    private val cache: LruCache<String, Bitmap> = LruCache(CACHE_SIZE),
) : ImageDownloader {

    override fun getImage(url: String): Flow<Bitmap> = flow {
        // A cache miss downloads. Only a non-null bitmap is stored, so a failed url is tried again
        // on the next request. Two concurrent misses for one url both download.
        val image = cache.get(url) ?: download(url)?.also { cache.put(url, it) }
        image?.let { emit(it) }
    }.flowOn(coroutineDispatchers.IO)

    @Suppress("TooGenericExceptionCaught")
    private fun download(url: String): Bitmap? = try {
        val connection = URL(url).openConnection() as HttpURLConnection
        // This inner finally disconnects on every path once the connection exists, a throwing
        // decode included.
        try {
            connection.connectTimeout = TIMEOUT_MILLIS
            connection.readTimeout = TIMEOUT_MILLIS
            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                // decodeStream returns null for data it can't decode, which also skips the cache
                // and emits nothing.
                connection.inputStream.use { BitmapFactory.decodeStream(it) }
            } else {
                XMediatorLogger.debug(Category.debuggingSuite) { "Image $url answered ${connection.responseCode}" }
                null
            }
        } finally {
            connection.disconnect()
        }
    } catch (e: Exception) {
        XMediatorLogger.debug(Category.debuggingSuite) { "Image $url could not be downloaded: ${e.message}" }
        null
    }

    private companion object {
        /**
         * LruCache counts entries here, not bytes, because sizeOf isn't overridden. That means up
         * to 32 bitmaps of any size.
         */
        const val CACHE_SIZE = 32
        /**
         * The timeout applies to connecting and separately to each read, so one whole request can
         * take longer than 10 seconds.
         */
        const val TIMEOUT_MILLIS = 10_000
    }
}
