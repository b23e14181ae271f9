/*
 * Contract for device property sources: initialize with the Application, query per InfoLevel, then
 * close.
 */
package com.drabenex.android.xmediator.device_properties.domain

import android.app.Application

interface PropertyProvider : AutoCloseable {
    fun initialize(application: Application)

    fun getInfoMap(infoLevel: InfoLevel): Map<String, Any>

    override fun close()
}
