/*
 * Reports the kind of the active network connection, turning the ConnectivityManager's view of the
 * active network into a NetworkType. The manager is set by initialize and cleared by close; every
 * lookup happens on demand, and the requested InfoLevel does not change the result.
 */
package com.drabenex.android.xmediator.device_properties.device.network

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

import com.drabenex.android.xmediator.device_properties.domain.InfoLevel
import com.drabenex.android.xmediator.device_properties.domain.NetworkType
import com.drabenex.android.xmediator.device_properties.domain.PropertyProvider
import com.drabenex.android.xmediator.device_properties.domain.mapOf

class NetworkProvider : PropertyProvider {

    private var connectivityManager: ConnectivityManager? = null

    override fun initialize(application: Application) {
        connectivityManager = application.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    }

    /**
     * The infoLevel is ignored, so every level gets the same map, built by NetworkType.mapOf.
     */
    override fun getInfoMap(infoLevel: InfoLevel): Map<String, Any> = networkType().mapOf()

    private fun networkType(): NetworkType {
        // Without a manager the type is UNKNOWN, which differs from NONE, meaning no active
        // network.
        val manager = connectivityManager ?: return NetworkType.UNKNOWN
        return try {
            // A null active network or null capabilities both end here as NONE.
            val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return NetworkType.NONE
            when {
                // The checks run in this order, so a network with both Wi-Fi and cellular
                // transports reports WIFI.
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetworkType.WIFI
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetworkType.CELLULAR
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> NetworkType.ETHERNET
                else -> NetworkType.UNKNOWN
            }
        } catch (e: SecurityException) {
            NetworkType.UNKNOWN
        }
    }

    override fun close() {
        connectivityManager = null
    }
}
