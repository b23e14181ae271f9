package com.weldedor.android.xmediator.core.debuggingsuite.shared.domain

import android.graphics.Bitmap
import kotlinx.coroutines.flow.Flow

interface ImageDownloader {
    /**
     * Emits the image at [url] once it is available, or nothing when it can't be had.
     */
    fun getImage(url: String): Flow<Bitmap>
}
