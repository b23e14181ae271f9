/*
 * Checks the integration report. It must show the app key, SDK version and bundle id, and list the
 * networks that have both an SDK and an adapter. A network that the back end configures but that
 * has no adapter in the app must appear in a separate list.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.report.view

import android.view.View
import com.drabenex.xmediator.core.R
import com.google.gson.JsonParser
import com.weldedor.android.xmediator.core.debuggingsuite.SuiteHost
import com.weldedor.android.xmediator.core.debuggingsuite.SuiteHost.await
import com.weldedor.android.xmediator.core.debuggingsuite.SuiteHost.shown
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IntegrationReportActivityTest {

    @Test
    fun reportShowsAppInfoAndPresentAndMissingNetworks() {
        val activity = SuiteHost.activity()
        // The app's back-end setup also names AppLovin, whose adapter the app doesn't hold.
        val appLovin = """{"id": "applovin", "name": "AppLovin", "classname": "com.drabenex.xmediator.mediation.applovin.XMediatorAppLovinMediationNetwork", "mode": "waterfall", "early_init": false, "params": {}}"""
        // demoAppData edits a temporary copy of the back-end data, so the added partner reaches
        // only this run's server.
        SuiteHost.startWith(activity, SuiteHost.demoAppData { it.getAsJsonArray("partners").add(JsonParser.parseString(appLovin)) })
        val report = SuiteHost.openFromMenu(activity, R.id.buttonIntegrationReport, IntegrationReportActivity::class.java)

        fun shown(id: Int) = report.findViewById<View>(id).shown()
        // The report fills in after loading, so the app key is awaited before the fixed fields are
        // read.
        await { shown(R.id.app_key).takeIf { it == listOf("demo-app-key") } }
        assertEquals(listOf("1.43.0", "com.galsario.motogp"), shown(R.id.sdk_version) + shown(R.id.bundle_id))
        // Waiting for the missing-integrations view to fill makes sure both network lists are
        // populated before they are compared.
        await { shown(R.id.x3m_missing_integrations_view).takeIf { it.isNotEmpty() } }
        assertEquals(listOf("Pangle", "6.4.0.6", "6.4.0.6.0", "PangleC2S", "6.4.0.6", "6.4.0.6.0"), shown(R.id.sdk_integrations))
        assertEquals(listOf("AppLovin"), shown(R.id.adapter_missing_integrations))
    }
}
