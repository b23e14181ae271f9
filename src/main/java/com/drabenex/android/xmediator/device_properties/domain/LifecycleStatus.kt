/*
 * The lifecycle state reported for the app, with UNKNOWN when none applies.
 */
package com.drabenex.android.xmediator.device_properties.domain

enum class LifecycleStatus {
    CREATED,
    PAUSED,
    RESUMED,
    UNKNOWN,
}
