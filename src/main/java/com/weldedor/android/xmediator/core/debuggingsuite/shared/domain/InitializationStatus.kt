/*
 * States of SDK initialization; GetNetworksInfo lists networks for Success alone.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.shared.domain

sealed class InitializationStatus {
    object NotInitialized : InitializationStatus()
    object Success : InitializationStatus()
    object Failed : InitializationStatus()
}
