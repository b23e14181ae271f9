/*
 * Shows the privacy settings screen. onCreate gets two view models from DIComponent, one for the
 * consent values and one for per-network consent, and collects each on the main thread into its
 * own section. Every emission fully redraws its section: the consent lines are rewritten in place,
 * and the network list is cleared and rebuilt. A missing consent value reads N/D. Empty network
 * groups are left out. onDestroy cancels the collectors, then clears both view models.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.privacy.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.drabenex.xmediator.core.R
import com.drabenex.xmediator.core.di.DIComponent
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.weldedor.android.xmediator.core.debuggingsuite.main.view.widget.X3MToolbar
import com.weldedor.android.xmediator.core.debuggingsuite.privacy.cmp.view.CMPVendorsViewModel
import com.weldedor.android.xmediator.core.debuggingsuite.privacy.domain.Consent
import com.weldedor.android.xmediator.core.debuggingsuite.privacy.domain.NetworkConsent
import com.weldedor.android.xmediator.core.debuggingsuite.privacy.domain.NetworksConsent
import com.weldedor.android.xmediator.core.debuggingsuite.shared.infrastructure.debuggingSuite
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Shows the consent values the SDK works with and, per network, whether the CMP gave consent.
 */
class PrivacySettingsActivity : Activity() {

    /**
     * Set in onCreate before any use and cancelled in onDestroy, which bounds both collectors.
     */
    private lateinit var mainScope: CoroutineScope
    private lateinit var viewModel: PrivacySettingsViewModel
    private lateinit var vendorsViewModel: CMPVendorsViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Main dispatcher, because both collectors write to views.
        mainScope = CoroutineScope(CoroutineDispatchers().main)
        window.statusBarColor = ContextCompat.getColor(this, R.color.com_weldedor_color_x3m_red)
        setContentView(R.layout.com_weldedor_layout_activity_privacy_settings)
        actionBar?.hide()
        viewModel = DIComponent.createPrivacySettingsViewModel()
        // This view model supplies the networksConsent flow and its own onCleared. It is cleared
        // separately from the consent view model.
        vendorsViewModel = DIComponent.createCMPVendorsViewModel()
        findViewById<X3MToolbar>(R.id.toolbar).setNavigationAction { finish() }
        // The two sections use separate launches because each collect suspends until its scope is
        // cancelled.
        mainScope.launch {
            viewModel.consent.collect { showConsent(it) }
        }
        mainScope.launch {
            vendorsViewModel.networksConsent.collect { showNetworksConsent(it) }
        }
    }

    /**
     * Collectors stop first, so neither section redraws while the view models are being cleared.
     */
    override fun onDestroy() {
        mainScope.cancel()
        viewModel.onCleared()
        vendorsViewModel.onCleared()
        super.onDestroy()
    }

    /**
     * Takes a nullable Consent. Null, which PrivacySettingsViewModel emits before initialization,
     * turns every line into N/D.
     */
    private fun showConsent(consent: Consent?) {
        fun show(viewId: Int, stringId: Int, value: Any?) {
            // The value is formatted with toString, so a Boolean false prints as false and only a
            // null becomes NO_DATA. Each string resource is expected to take one string argument.
            findViewById<TextView>(viewId).text = getString(stringId, value?.toString() ?: NO_DATA)
        }
        show(R.id.privacy_has_user_consent, R.string.com_weldedor_string_privacy_has_user_consent, consent?.hasUserConsent)
        show(R.id.privacy_do_not_sell, R.string.com_weldedor_string_privacy_do_not_sell, consent?.doNotSell)
        show(R.id.privacy_is_child_directed, R.string.com_weldedor_string_privacy_is_child_directed, consent?.isChildDirected)
        // gdprApplies is a non-null Int in Consent, so this line shows N/D only while the whole
        // consent is null.
        show(R.id.privacy_gdpr_applies, R.string.com_weldedor_string_privacy_gdpr_applies, consent?.gdprApplies)
        show(R.id.privacy_tc_string, R.string.com_weldedor_string_privacy_tc_string, consent?.tcString)
        show(R.id.privacy_ac_string, R.string.com_weldedor_string_privacy_ac_string, consent?.acString)
        show(R.id.privacy_us_privacy_string, R.string.com_weldedor_string_privacy_us_privacy_string, consent?.usPrivacyString)
    }

    /**
     * Rebuilds the network consent section on every emission. NotAvailable gives a single text
     * line. Success adds up to five groups in a fixed order.
     */
    private fun showNetworksConsent(networksConsent: NetworksConsent) {
        val listLayout = findViewById<LinearLayout>(R.id.privacy_networks_consent)
        // Clearing first keeps the list from growing with repeated emissions.
        listLayout.removeAllViews()
        when (networksConsent) {
            NetworksConsent.NotAvailable ->
                addText(listLayout, getString(R.string.com_weldedor_string_privacy_networks_not_available))
            is NetworksConsent.Success -> {
                // The order of these calls is the order in which the groups appear on screen.
                addGroup(listLayout, R.string.com_weldedor_string_privacy_with_tc_consent, networksConsent.withTcConsentPurpose)
                addGroup(listLayout, R.string.com_weldedor_string_privacy_with_ac_consent, networksConsent.withAcConsentPurpose)
                addGroup(listLayout, R.string.com_weldedor_string_privacy_without_tc_consent, networksConsent.withoutTcfConsentPurpose)
                addGroup(listLayout, R.string.com_weldedor_string_privacy_without_ac_consent, networksConsent.withoutAcConsentPurpose)
                addGroup(listLayout, R.string.com_weldedor_string_privacy_without_consent_status, networksConsent.withoutConsentStatus)
            }
        }
    }

    // Empty groups are left out
    private fun addGroup(listLayout: LinearLayout, titleId: Int, networks: List<NetworkConsent>) {
        // An empty list adds neither a title nor rows, so for example a Success whose five lists
        // are all empty leaves the section blank.
        if (networks.isEmpty()) return
        // addText returns the TextView it added, so the group title can be colored after
        // insertion.
        addText(listLayout, getString(titleId)).setTextColor(ContextCompat.getColor(this, R.color.com_weldedor_color_x3m_red))
        // A vendor id is appended in parentheses, so a network named Net with vendor id 52 reads
        // Net (52); a null id leaves just the name.
        networks.forEach { network ->
            addText(listLayout, network.vendorId?.let { "${network.name} ($it)" } ?: network.name)
        }
    }

    /**
     * Appends one plain TextView to the layout and returns it, so the caller can style it further.
     */
    private fun addText(listLayout: LinearLayout, text: String) =
        TextView(this).also {
            it.text = text
            listLayout.addView(it)
        }

    companion object {
        /**
         * Placeholder text for any consent value that is null.
         */
        private const val NO_DATA = "N/D"

        /**
         * Logs, then starts the activity from the given context with a plain intent.
         */
        fun launch(context: Context) {
            XMediatorLogger.info(Category.debuggingSuite) { "Launching privacy settings" }
            context.startActivity(Intent(context, PrivacySettingsActivity::class.java))
        }
    }
}
