/*
 * Checks that the privacy settings screen shows the consent set through the SDK, the consent
 * values stored in the default shared preferences, and the vendor list. Values that were never set
 * show as N/D.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.privacy.view

import android.widget.LinearLayout
import com.drabenex.xmediator.core.R
import com.drabenex.xmediator.core.api.entities.ConsentInformation
import com.weldedor.android.xmediator.core.api.XMediatorAds
import com.weldedor.android.xmediator.core.debuggingsuite.SuiteHost
import com.weldedor.android.xmediator.core.debuggingsuite.SuiteHost.await
import com.weldedor.android.xmediator.core.debuggingsuite.SuiteHost.shown
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrivacySettingsActivityTest {

    @Test
    fun consentValuesAndVendorsShown() {
        val activity = SuiteHost.activity()
        // Written before startWith, under the default preferences name. commit, unlike apply,
        // returns only after the write is done.
        activity.getSharedPreferences("${activity.packageName}_preferences", 0).edit()
            .putString("IABTCF_TCString", "CPtcf-test").putInt("IABTCF_gdprApplies", 1).commit()
        SuiteHost.startWith(activity)
        val consent = ConsentInformation(hasUserConsent = true, doNotSell = false)
        XMediatorAds.setConsentInformation(consent)
        // setConsentInformation takes effect asynchronously, so the screen is opened only once the
        // value reads back equal.
        await { XMediatorAds.getConsentInformation()?.takeIf { it == consent } }

        val privacy = SuiteHost.openFromMenu(activity, R.id.buttonPrivacySettings, PrivacySettingsActivity::class.java)
        val vendors = privacy.findViewById<LinearLayout>(R.id.privacy_networks_consent)
        // More than one shown text means at least one vendor row has arrived, not just the
        // heading.
        await { vendors.shown().takeIf { it.size > 1 } }
        assertEquals(
            listOf(
                "Has user consent: true", "Do not sell: false", "Child directed: N/D", "GDPR applies: 1",
                "TC string: CPtcf-test", "AC string: N/D", "US privacy string: N/D",
                "Without consent status", "Pangle", "PangleC2S",
            ),
            privacy.shown(),
        )
    }
}
