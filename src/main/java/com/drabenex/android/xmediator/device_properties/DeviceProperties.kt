package com.drabenex.android.xmediator.device_properties

import android.app.Application

import com.drabenex.android.xmediator.device_properties.device.custom.CustomProvider
import com.drabenex.android.xmediator.device_properties.device.hardware.HardwareProvider
import com.drabenex.android.xmediator.device_properties.device.lifecycle.LifecycleProvider
import com.drabenex.android.xmediator.device_properties.device.memory.MemoryProvider
import com.drabenex.android.xmediator.device_properties.device.network.NetworkProvider
import com.drabenex.android.xmediator.device_properties.device.software.SoftwareProvider
import com.drabenex.android.xmediator.device_properties.device.software.WebViewProvider
import com.drabenex.android.xmediator.device_properties.domain.InfoLevel
import com.drabenex.android.xmediator.device_properties.domain.Key
import com.drabenex.android.xmediator.device_properties.domain.PropertyProvider
import com.drabenex.android.xmediator.device_properties.domain.key

import kotlin.reflect.KClass

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Facade for providing device info.
 */
object DeviceProperties : AutoCloseable {

    /**
     * Default provider set. It is not active on its own: only the list passed to initialize is
     * queried.
     */
    val allProviders: List<PropertyProvider> = listOf(
        NetworkProvider(),
        MemoryProvider(),
        HardwareProvider(),
        SoftwareProvider(),
        LifecycleProvider(),
        WebViewProvider()
    )

    /**
     * For internal use only.
     */
    internal var providers = emptyList<PropertyProvider>()

    private val customProvider = CustomProvider()

    /**
     * Get a [Map] with the selected info information.
     * @param infoLevel defines how much information is required (low means few data, high a lot of data).
     * @return a [Map] with the info obtained.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    fun getInfoMap(infoLevel: InfoLevel = InfoLevel.UNSET): Map<String, Any> = getProvidersMap({ true }, infoLevel)

    /**
     * Get a [Map] with the selected info information from the given providers.
     * @param infoLevel defines how much information is required (low means few data, high a lot of data).
     * @return a [Map] with the info obtained from the given providers.
     */
    fun getInfoMap(
        providers: List<KClass<out PropertyProvider>>,
        infoLevel: InfoLevel = InfoLevel.UNSET
    ): Map<String, Any> = getProvidersMap({ providers.contains(it::class) }, infoLevel)

    suspend fun initialize(application: Application, providers: List<PropertyProvider>) {
        // The custom provider always goes last, so its keys overwrite same-named keys from earlier
        // providers. Each call replaces the previous list.
        DeviceProperties.providers = providers.toMutableList() + customProvider
        // Providers initialize one after another, in list order, off the caller's thread. A throw
        // stops the ones after it.
        withContext(Dispatchers.Default) {
            DeviceProperties.providers.forEach { it.initialize(application) }
        }
    }

    /**
     * Add custom info to the custom info map of the given info level.
     */
    fun addCustomProperty(property: Pair<String, Any>, infoLevel: InfoLevel = InfoLevel.UNSET) {
        customProvider.addProperty(property, infoLevel)
    }

    /**
     * Get a property from the custom provider.
     */
    fun getCustomProperty(key: Key, infoLevel: InfoLevel = InfoLevel.UNSET): Any? {
        // With UNSET the custom provider falls back to its own default of LOW, so MEDIUM or HIGH
        // entries are seen only when that level is asked for.
        return customProvider.getInfoMap(infoLevel).retrieve(key, null)
    }

    override fun close() {
        providers.forEach { it.close() }
    }

    private fun getProvidersMap(valid: (PropertyProvider) -> Boolean, infoLevel: InfoLevel): Map<String, Any> {
        val providersMap = mutableMapOf<String, Any>()
        // Matching is by exact class, so a subclass of a listed provider is skipped. When keys
        // repeat, the later provider in the list wins.
        providers.filter { valid(it) }.forEach { providersMap.putAll(it.getInfoMap(infoLevel)) }
        return providersMap
    }
}

private fun Map<String, Any>.retrieve(key: Key, default: Any?): Any? = this[key(key)] ?: default
