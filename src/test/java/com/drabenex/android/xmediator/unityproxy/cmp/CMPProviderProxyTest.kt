/*
 * Walks one EEA user through the consent lifecycle. Starting with geography 1 raises a consent
 * dialog whose positive button grants consent; GDPR then applies and TC and AC strings are stored.
 * Reopening the privacy form and pressing the negative button withdraws both checked consents. A
 * finished activity makes the form fail, and reset clears the stored strings and the form's
 * availability.
 */
package com.drabenex.android.xmediator.unityproxy.cmp

import android.app.AlertDialog.BUTTON_NEGATIVE
import android.app.AlertDialog.BUTTON_POSITIVE
import com.drabenex.android.xmediator.unityproxy.cmp.CMPHost.click
import com.drabenex.android.xmediator.unityproxy.cmp.CMPHost.showPrivacyForm
import com.drabenex.android.xmediator.unityproxy.initialize.UnityHost
import com.drabenex.android.xmediator.unityproxy.initialize.UnityHost.await
import com.weldedor.android.xmediator.core.api.ConsentUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The CMP job in the EEA: consent gathered at init, changed through the privacy form, reset. */
@RunWith(RobolectricTestRunner::class)
class CMPProviderProxyTest {
    private val activity = UnityHost.activity()

    @Test
    fun consentGatheredAtInitThenChangedThroughTheFormAndReset() {
        val callbacks = CMPHost.startWith(activity, geography = 1)
        // The dialog is clicked before the init result is awaited; click idles the looper itself
        // until the dialog is showing.
        click(BUTTON_POSITIVE)
        assertEquals(0, await { callbacks.init.peek() }.result)
        assertEquals(1, ConsentUtils.getGdprApplies())
        assertTrue(ConsentUtils.getTcString()!!.isNotEmpty())
        assertTrue(ConsentUtils.getAcString()!!.startsWith("2~1.2."))
        // Both lookups are true after the positive button; the same pair is checked again after
        // withdrawal.
        assertEquals(listOf(true, true), listOf(ConsentUtils.hasTcConsent(755), ConsentUtils.hasAcConsent(89)))
        assertTrue(CMPProviderProxy.isPrivacyFormAvailable(activity))

        // "none" means onComplete reported no error.
        assertEquals("none", showPrivacyForm(activity, BUTTON_NEGATIVE))
        assertEquals(listOf(false, false), listOf(ConsentUtils.hasTcConsent(755), ConsentUtils.hasAcConsent(89)))

        activity.finish()
        // Once the activity is finished, the form reports this error instead of showing.
        assertEquals("The activity is no longer available. (code: 3)", showPrivacyForm(activity))

        CMPProviderProxy.reset(activity)
        assertFalse(CMPProviderProxy.isPrivacyFormAvailable(activity))
        // Polled rather than read once: await idles the looper until the value becomes -1.
        await { ConsentUtils.getGdprApplies().takeIf { it == -1 } }
        assertNull(ConsentUtils.getTcString())
        assertNull(ConsentUtils.getAcString())
    }
}
