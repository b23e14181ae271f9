/*
 * Checks consent gathering at start when the debug geography is outside the EEA. startWith runs
 * with geography 2, and once init reports success the test checks three things: no dialog is up,
 * GDPR does not apply, and the privacy form is neither available nor shown.
 */
package com.drabenex.android.xmediator.unityproxy.cmp

import com.drabenex.android.xmediator.unityproxy.cmp.CMPHost.showPrivacyForm
import com.drabenex.android.xmediator.unityproxy.initialize.UnityHost
import com.drabenex.android.xmediator.unityproxy.initialize.UnityHost.await
import com.weldedor.android.xmediator.core.api.ConsentUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Outside the EEA the automated gathering shows no form, and no privacy form is required. */
@RunWith(RobolectricTestRunner::class)
class CMPProviderProxyOutsideEeaTest {
    private val activity = UnityHost.activity()

    @Test
    fun noFormOutsideEea() {
        // Geography 2 is the non-EEA setting.
        val callbacks = CMPHost.startWith(activity, geography = 2)
        assertEquals(0, await { callbacks.init.peek() }.result)
        assertNull(CMPHost.shownDialog())
        // 0 here, against 1 in the EEA test and -1 after a reset there.
        assertEquals(0, ConsentUtils.getGdprApplies())
        assertFalse(CMPProviderProxy.isPrivacyFormAvailable(activity))
        // With no button given, showPrivacyForm returns onComplete's error message as soon as it
        // arrives.
        assertEquals("Privacy options form is not required. (code: 3)", showPrivacyForm(activity))
    }
}
