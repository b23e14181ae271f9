/*
 * Checks that initialization reports the same failure, result 1 with a request-failed message, in
 * two cases. It happens when the back end rejects an unknown app key with 404, and again after the
 * back end has been stopped. Neither attempt leads to a mediation callback.
 */
package com.drabenex.android.xmediator.unityproxy.initialize

import com.drabenex.android.xmediator.unityproxy.dto.InitResultDto
import com.drabenex.android.xmediator.unityproxy.initialize.UnityHost.await
import com.drabenex.android.xmediator.unityproxy.initialize.UnityHost.backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class XMediatorSdkProxyFailureTest {

    @Test
    fun backEndErrorsGiveRequestFailed() {
        val activity = UnityHost.activity()
        // Touching backend starts the server and points the SDK's hosts at it before initialize
        // runs.
        backend
        val failed = InitResultDto(1, null, "Initialization request failed")
        val unknownKey = UnityHost.Callbacks()
        XMediatorSdkProxy.initialize(activity, UnityHost.UNITY_VERSION, "unknown-app-key", UnityHost.settings, unknownKey, unknownKey)
        assertEquals(failed, await { unknownKey.init.peek() })
        assertTrue(backend.requests().contains("POST /v1/init app_key=unknown-app-key -> 404"))

        // With the server stopped, even the demo key gets the same failed result.
        backend.stop()
        val stopped = UnityHost.Callbacks()
        XMediatorSdkProxy.initialize(activity, UnityHost.UNITY_VERSION, "demo-app-key", UnityHost.settings, stopped, stopped)
        assertEquals(failed, await { stopped.init.peek() })
        // No network initialization is reported after either failure.
        assertTrue(unknownKey.mediation.isEmpty() && stopped.mediation.isEmpty())
    }
}
