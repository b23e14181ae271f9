/*
 * Whether the app is in the foreground or the background.
 */
package com.drabenex.android.xmediator.device_properties.domain

enum class AppVisibility {
    FOREGROUND,
    BACKGROUND,
}
