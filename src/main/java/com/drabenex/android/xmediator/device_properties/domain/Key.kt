/*
 * Names every property a provider can report, plus custom keys, and maps each to the string it is
 * reported under.
 */
package com.drabenex.android.xmediator.device_properties.domain

import java.util.Locale

enum class Key {
    CONNECTION_TYPE,
    HARDWARE_MANUFACTURER,
    HARDWARE_MODEL,
    HARDWARE_DEVICE,
    HARDWARE_ABIS,
    HARDWARE_SCREEN_WIDTH,
    HARDWARE_SCREEN_HEIGHT,
    HARDWARE_SCREEN_DENSITY,
    MEMORY_TOTAL_RAM,
    MEMORY_AVAILABLE_RAM,
    MEMORY_LOW_RAM,
    LIFECYCLE_APP_VISIBILITY,
    LIFECYCLE_STATUS,
    SOFTWARE_OS_VERSION,
    SOFTWARE_OS_VERSION_RELEASE,
    SOFTWARE_USER_AGENT,
    SOFTWARE_COUNTRY,
    SOFTWARE_LANGUAGE,
    SOFTWARE_OS_VERSION_SECURITY_PATCH,
    SOFTWARE_OS_VERSION_INCREMENTAL,
    SOFTWARE_OS_VERSION_CODENAME,
    SOFTWARE_OS_VERSION_PREVIEW_SDK_INT,
    WEB_VIEW_PACKAGE_NAME,
    WEB_VIEW_PACKAGE_VERSION,
    TOTAL_CRASH,
}

enum class CustomKey {
    ADS_IFA,
}

/**
 * The name a key is reported under, e.g. CONNECTION_TYPE as "connection_type".
 */
fun key(key: Key): String = key.name.lowercase(Locale.US)

/**
 * Same mapping for custom keys: ADS_IFA becomes "ads_ifa".
 */
fun key(key: CustomKey): String = key.name.lowercase(Locale.US)
