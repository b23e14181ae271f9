/*
 * Collects operating-system and locale properties of the device into a string map, adding entries
 * as the detail level rises. initialize stores the Application and reads the WebView user agent
 * once. getInfoMap then merges a base map with medium and high maps, which stay empty below their
 * level. close drops the Application, so country and language come back empty afterwards.
 */
package com.drabenex.android.xmediator.device_properties.device.software

import android.app.Application
import android.content.res.Configuration
import android.os.Build
import android.webkit.WebSettings

import com.drabenex.android.xmediator.device_properties.domain.InfoLevel
import com.drabenex.android.xmediator.device_properties.domain.Key
import com.drabenex.android.xmediator.device_properties.domain.key
import com.drabenex.android.xmediator.device_properties.domain.PropertyProvider

class SoftwareProvider(private val infoLevel: InfoLevel = InfoLevel.LOW) :
    PropertyProvider {

    override fun getInfoMap(infoLevel: InfoLevel): Map<String, String> {
        // UNSET defers to the level given at construction, LOW by default. For example,
        // getInfoMap(UNSET) on a provider built with MEDIUM yields the base and medium entries.
        val level = if (infoLevel != InfoLevel.UNSET) infoLevel else this.infoLevel
        // The maps are joined with +, where a later map would win on a duplicate key. The three
        // use distinct keys.
        return getLowSoftwareInfo() +
                getMediumSoftwareInfo(level) +
                getHighSoftwareInfo(level)
    }

    private var context: Application? = null
    /**
     * Empty until initialize runs, and it stays empty if the lookup throws.
     */
    private var userAgent: String = ""

    override fun initialize(application: Application) {
        context = application
        retrieveData()
    }

    private fun retrieveData() {
        userAgent = try {
            // Any exception from the lookup is swallowed and leaves an empty user agent.
            WebSettings.getDefaultUserAgent(context!!)
        } catch (e: Exception) {
            ""
        }
    }

    override fun close() {
        // userAgent is not cleared here, so later getInfoMap calls still report it.
        context = null
    }

    private fun getLowSoftwareInfo(): Map<String, String> {
        return mapOf(
            key(Key.SOFTWARE_OS_VERSION) to Build.VERSION.SDK_INT.toString(),
            key(Key.SOFTWARE_OS_VERSION_RELEASE) to Build.VERSION.RELEASE.toString(),
            key(Key.SOFTWARE_USER_AGENT) to userAgent,
            key(Key.SOFTWARE_COUNTRY) to getLocaleCountry(context?.resources?.configuration),
            key(Key.SOFTWARE_LANGUAGE) to getLocaleLanguage(context?.resources?.configuration),
        )
    }

    private fun getLocaleCountry(config: Configuration?): String {
        // Below API 24 (N) only the single locale field exists. From N on, the first entry of the
        // locale list is used. A null configuration gives "".
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            config?.locale?.country.orEmpty()
        else
            config?.locales?.get(0)?.country.orEmpty()
    }

    private fun getLocaleLanguage(config: Configuration?): String {
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            config?.locale?.language.orEmpty()
        else
            config?.locales?.get(0)?.language.orEmpty()
    }

    private fun getMediumSoftwareInfo(currentLevel: InfoLevel): Map<String, String> =
        buildMap {
            // The comparison relies on InfoLevel's ordering, so HIGH also passes this check.
            if (currentLevel >= InfoLevel.MEDIUM) {
                // SECURITY_PATCH needs API 23 (M), so older devices get only the incremental
                // build.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    put(key(Key.SOFTWARE_OS_VERSION_SECURITY_PATCH), Build.VERSION.SECURITY_PATCH.toString())
                }
                put(key(Key.SOFTWARE_OS_VERSION_INCREMENTAL), Build.VERSION.INCREMENTAL.toString())
            }
        }

    private fun getHighSoftwareInfo(currentLevel: InfoLevel): Map<String, String> =
        buildMap {
            // Both entries need HIGH and API 23. If either is missing, the map is empty.
            if (currentLevel >= InfoLevel.HIGH && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                put(key(Key.SOFTWARE_OS_VERSION_CODENAME), Build.VERSION.CODENAME.toString())
                put(key(Key.SOFTWARE_OS_VERSION_PREVIEW_SDK_INT), Build.VERSION.PREVIEW_SDK_INT.toString())
            }
        }
}
