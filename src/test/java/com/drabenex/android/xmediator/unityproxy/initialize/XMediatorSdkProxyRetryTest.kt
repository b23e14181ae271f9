/*
 * Checks that a failed initialization does not block a later one. After the unknown key fails with
 * result 1, a second call with the demo key succeeds with result 0, and the back end logs a 200
 * for it.
 */
package com.drabenex.android.xmediator.unityproxy.initialize

import com.drabenex.android.xmediator.unityproxy.initialize.UnityHost.await
import com.drabenex.android.xmediator.unityproxy.initialize.UnityHost.backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class XMediatorSdkProxyRetryTest {

    @Test
    fun aFailedInitializationCanBeRetriedWithAnotherAppKey() {
        val activity = UnityHost.activity()
        backend
        val unknownKey = UnityHost.Callbacks()
        XMediatorSdkProxy.initialize(activity, UnityHost.UNITY_VERSION, "unknown-app-key", UnityHost.settings, unknownKey, unknownKey)
        // Result 1 is the failure code seen in the failure test.
        assertEquals(1, await { unknownKey.init.peek() }.result)

        val demoKey = UnityHost.Callbacks()
        XMediatorSdkProxy.initialize(activity, UnityHost.UNITY_VERSION, "demo-app-key", UnityHost.settings, demoKey, demoKey)
        assertEquals(0, await { demoKey.init.peek() }.result)
        // The retry really reached the back end rather than replaying the failure.
        assertTrue(backend.requests().contains("POST /v1/init app_key=demo-app-key -> 200"))
    }
}
