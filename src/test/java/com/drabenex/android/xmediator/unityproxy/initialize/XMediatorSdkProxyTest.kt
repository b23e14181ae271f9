/*
 * Drives the old initialize API through the Unity proxy. It checks the first result, the replay
 * and the rejection on repeated calls, and that user properties and consent set afterwards take
 * effect. The private initialize helper passes one Callbacks object as both init and mediation
 * callback. It then idles until init has reported, and mediation too after a success, so tests
 * read finished queues with peek.
 */
package com.drabenex.android.xmediator.unityproxy.initialize

import com.drabenex.android.xmediator.unityproxy.dto.ConsentInformationDto
import com.drabenex.android.xmediator.unityproxy.dto.InitResultDto
import com.drabenex.android.xmediator.unityproxy.dto.NetworkInitResultDto
import com.drabenex.android.xmediator.unityproxy.dto.UserPropertiesDto
import com.drabenex.android.xmediator.unityproxy.initialize.UnityHost.await
import com.drabenex.android.xmediator.unityproxy.initialize.UnityHost.backend
import com.drabenex.android.xmediator.unityproxy.interstitial.InterstitialProxy
import com.drabenex.android.xmediator.unityproxy.interstitial.UnityInterstitialListener
import com.drabenex.xmediator.core.api.XMediatorSdk
import com.drabenex.xmediator.core.api.entities.ConsentInformation
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The SDK keeps its initialization for the process: the first test to run initializes, the others find it done. */
@RunWith(RobolectricTestRunner::class)
class XMediatorSdkProxyTest {
    private val activity = UnityHost.activity()

    private fun initialize(appKey: String = "demo-app-key"): UnityHost.Callbacks {
        val callbacks = UnityHost.Callbacks()
        backend
        XMediatorSdkProxy.initialize(activity, UnityHost.UNITY_VERSION, appKey, UnityHost.settings, callbacks, callbacks)
        // The main looper must keep running until the networks are initialized, as on a device.
        if (await { callbacks.init.peek() }.result == 0) await { callbacks.mediation.peek() }
        return callbacks
    }

    @Test
    fun initReportsSuccessThenPangleInitialized() {
        val callbacks = initialize()
        // A successful init carries a session id and lists one network with status 0 and no error.
        assertEquals(0, callbacks.init.peek().result)
        assertNotNull(callbacks.init.peek().sessionId)
        assertEquals(listOf(NetworkInitResultDto(0, "Pangle", null)), callbacks.mediation.peek().networks.toList())
        assertTrue(backend.requests().contains("POST /v1/init app_key=demo-app-key -> 200"))
    }

    @Test
    fun reinitWithSameKeyReplaysStoredResult() {
        val first = initialize()
        val second = initialize()
        // The second call gets equal init and mediation results.
        assertEquals(first.init.peek(), second.init.peek())
        assertEquals(first.mediation.peek(), second.mediation.peek())
        // The back end saw only one init request, so the second result was replayed rather than
        // fetched.
        assertEquals(1, backend.requests().count { it.startsWith("POST /v1/init") })
    }

    @Test
    fun reinitWithAnotherKeyGivesReInit() {
        initialize()
        val other = initialize("second-app-key")
        // A different key after a success is refused with result 2 and this message.
        assertEquals(InitResultDto(2, null, "Already initialized with a different app key"), other.init.peek())
        // The refused key is never sent to the back end.
        assertTrue(backend.requests().none { it.contains("second-app-key") })
    }

    @Test
    fun userPropertiesGoWithTheNextRequest() {
        initialize()
        XMediatorSdkProxy.setUserProperties(UserPropertiesDto("player-42"))
        // Counted before the load so that drop(sent) below looks only at notifications this load
        // caused.
        val sent = backend.notifications().size
        // A listener that ignores every callback; only the request the load triggers matters here.
        val listener = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(UnityInterstitialListener::class.java)) { _, _, _ -> null }
        InterstitialProxy.load(InterstitialProxy.create(activity, "interstitial-main", false, false, listener as UnityInterstitialListener), null)
        val notification = await { backend.notifications().drop(sent).firstOrNull() }
        // The user id set above travels in the payload's user_id field.
        assertEquals("player-42", notification.getAsJsonObject("payload").get("user_id").asString)
    }

    @Test
    fun consentSavedAndReadBack() {
        initialize()
        XMediatorSdkProxy.setConsentInformation(ConsentInformationDto(true, true, false, false, null))
        val expected = ConsentInformation(hasUserConsent = true, doNotSell = true, isChildDirected = false)
        // Polled until the stored consent equals the expected value; takeIf gives null until then,
        // so await keeps idling.
        assertEquals(expected, await { XMediatorSdk.getConsentInformation().takeIf { it == expected } })
    }
}
