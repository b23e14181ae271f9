/*
 * Tests the proxy's start and consent calls. Start must report success with a session id and must
 * reach the back end's init endpoint. Consent set through the proxy must read back field by field.
 */
package com.weldedor.android.xmediator.unityproxy

import com.drabenex.android.xmediator.unityproxy.dto.ConsentInformationDto
import com.drabenex.android.xmediator.unityproxy.initialize.UnityHost
import com.drabenex.android.xmediator.unityproxy.initialize.UnityHost.await
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class XMediatorAdsProxyTest {
    private val activity = UnityHost.activity()

    /**
     * Returns the init callback's result as soon as one has been delivered.
     */
    private fun startWith() = UnityHost.Callbacks().let {
        UnityHost.backend
        XMediatorAdsProxy.startWith(activity, UnityHost.UNITY_VERSION, "demo-app-key", UnityHost.settings, it)
        await { it.init.peek() }
    }

    /** getConsentInformation blocks until the main looper runs it, so Unity calls it from another thread. */
    private fun consentFromUnityThread(): ConsentInformationDto {
        val read = AtomicReference<ConsentInformationDto>()
        // The worker thread blocks while the test thread keeps waiting in await, and the reference
        // is non-null only once the read has finished.
        thread { read.set(XMediatorAdsProxy.getConsentInformation()) }
        return await { read.get() }
    }

    @Test
    fun startWithReportsSuccess() {
        val result = startWith()
        assertEquals(0, result.result)
        assertNotNull(result.sessionId)
        assertTrue(UnityHost.backend.requests().contains("POST /v1/init app_key=demo-app-key -> 200"))
    }

    @Test
    fun consentSavedAndReadBack() {
        startWith()
        XMediatorAdsProxy.setConsentInformation(ConsentInformationDto(false, true, null, false, null))
        // The read is retried until the new consent is visible, since setting it does not take
        // effect at once.
        val read = await { consentFromUnityThread().takeIf { it.hasUserConsent == false } }
        assertEquals(listOf(false, true, null, false), listOf(read.hasUserConsent, read.doNotSell, read.isChildDirected, read.isCMPAutomationEnabled))
    }
}
