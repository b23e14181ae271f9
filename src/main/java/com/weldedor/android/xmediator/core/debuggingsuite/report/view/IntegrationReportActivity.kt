/*
 * Shows a debugging-suite screen with the app's identifiers and versions, consent values, and
 * lists of working and missing ad network integrations, with a way to share the report. onCreate
 * creates a main-thread coroutine scope and gets a presenter, then starts collectors on the
 * presenter's appInfoUI, shareInfo and networkInfo flows. Each emission writes into views looked
 * up by id in the inflated layout. The scope and presenter must be assigned before either section
 * is added, because both are lateinit and read by the collectors. onDestroy cancels the collectors
 * before clearing the presenter.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.report.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.drabenex.xmediator.core.R
import com.drabenex.xmediator.core.di.DIComponent
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.weldedor.android.xmediator.core.debuggingsuite.main.view.widget.X3MToolbar
import com.weldedor.android.xmediator.core.debuggingsuite.report.domain.ShareInfo
import com.weldedor.android.xmediator.core.debuggingsuite.report.presentation.AppInfoUI
import com.weldedor.android.xmediator.core.debuggingsuite.report.presentation.IntegrationReportContract
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.NetworkStatus
import com.weldedor.android.xmediator.core.debuggingsuite.shared.infrastructure.debuggingSuite
import com.weldedor.android.xmediator.core.debuggingsuite.shared.view.RemoteImageView
import com.weldedor.android.xmediator.core.debuggingsuite.shared.view.setNetworkImageUrlByName
import com.weldedor.android.xmediator.core.debuggingsuite.utils.addShareButton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

class IntegrationReportActivity : Activity() {

    /**
     * Created in onCreate and cancelled in onDestroy; every collector in this screen runs in it,
     * so cancelling it stops all view updates.
     */
    private lateinit var mainScope: CoroutineScope
    /**
     * Assigned in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var presenter: IntegrationReportContract

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Uses the main dispatcher because every collector here writes to views.
        mainScope = CoroutineScope(CoroutineDispatchers().main)
        window.statusBarColor = ContextCompat.getColor(this, R.color.com_weldedor_color_x3m_red)
        // Must come before addAppInfo and addIntegrationsSection, whose findViewById calls need
        // this layout.
        setContentView(R.layout.com_weldedor_layout_activity_integration_report)
        actionBar?.hide()
        // Must be set before the two calls below, which launch collectors on its flows.
        presenter = DIComponent.createDebuggerSuitePresenter()
        addAppInfo()
        addIntegrationsSection()
    }

    private fun addIntegrationsSection() {
        mainScope.launch {
            // Each emission is split by subtype. Other NetworkStatus subtypes are ignored. Each
            // emission appends rows to the existing list layouts.
            presenter.networkInfo.collect { networks ->
                addSdkIntegrations(networks.filterIsInstance<NetworkStatus.Successful>())
                addMissingIntegrations(networks.filterIsInstance<NetworkStatus.MissingAdapter>())
            }
        }
    }

    /**
     * Hides the missing-integrations section and shows the given string resource in the same
     * TextView that addSdkIntegrations uses for its empty message. A later non-empty
     * addSdkIntegrations call hides that text again.
     */
    fun setErrorMessage(resource: Int) {
        findViewById<View>(R.id.x3m_missing_integrations_view).visibility = View.GONE
        findViewById<TextView>(R.id.sdk_integrations_error_message).apply {
            visibility = View.VISIBLE
            text = getString(resource)
        }
    }

    override fun onDestroy() {
        // Cancelled before presenter.onCleared() so no collector can emit into the presenter or
        // views after it is cleared.
        mainScope.cancel()
        presenter.onCleared()
        super.onDestroy()
    }

    private fun addAppInfo() {
        findViewById<X3MToolbar>(R.id.toolbar).apply {
            // Back navigation just closes this screen.
            setNavigationAction {
                finish()
            }
            buttons {
                addShareButton {
                    // The click only notifies the presenter. The data to share comes back through
                    // presenter.shareInfo, which the collector below passes to share().
                    presenter.onShareClicked()
                }
            }
        }
        mainScope.launch {
            // Receives each AppInfoUI and overwrites the six identity fields, then the consent
            // block.
            presenter.appInfoUI.collect(object : FlowCollector<AppInfoUI> {
                override suspend fun emit(appInfo: AppInfoUI) {
                    XMediatorLogger.debug(Category.debuggingSuite) { "Integration report app info updated" }
                    findViewById<TextView>(R.id.app_key).text = appInfo.appKey
                    findViewById<TextView>(R.id.sdk_version).text = appInfo.sdkVersion
                    findViewById<TextView>(R.id.app_version).text = appInfo.appVersion
                    findViewById<TextView>(R.id.bundle_id).text = appInfo.bundleId
                    findViewById<TextView>(R.id.ifa_id).text = appInfo.ifa
                    findViewById<TextView>(R.id.xifa_id).text = appInfo.xIfa

                    // Consent details are only shown when the consent resolver is disabled
                    if (!XMediatorToggles.isConsentResolverEnabled) {
                        // Shown first, then possibly hidden below. The net result is that the
                        // block stays visible only when at least one consent value is non-null.
                        // For example, hasUserConsent=true and doNotSell=null shows "true" and
                        // AppInfoUI.NO_DATA. When the toggle is on, the block's visibility is left
                        // as the layout sets it.
                        findViewById<View>(R.id.x3m_consent_information).visibility = View.VISIBLE
                        appInfo.consentInformation.let { consentInformation ->
                            if (consentInformation.hasUserConsent == null && consentInformation.doNotSell == null) {
                                findViewById<View>(R.id.x3m_consent_information).visibility = View.GONE
                            } else {
                                findViewById<View>(R.id.x3m_consent_information).visibility = View.VISIBLE
                                findViewById<TextView>(R.id.x3m_has_user_consent_id).text = consentInformation.hasUserConsent?.toString() ?: AppInfoUI.NO_DATA
                                findViewById<TextView>(R.id.x3m_do_not_sell_id).text = consentInformation.doNotSell?.toString() ?: AppInfoUI.NO_DATA
                            }
                        }
                    }
                }
            })
        }
        // Every ShareInfo emission opens a new share chooser.
        mainScope.launch {
            presenter.shareInfo.collect { info ->
                share(info)
            }
        }
    }

    /**
     * Sends the report as plain text built by ShareInfo.toJsonString() through a system chooser
     * titled "Integration report".
     */
    fun share(info: ShareInfo) {
        val sendIntent: Intent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, info.toJsonString())
            type = "text/plain"
        }

        val shareIntent = Intent.createChooser(sendIntent, "Integration report")
        startActivity(shareIntent)
    }

    /**
     * An empty list shows the empty-state string in the shared error TextView. A non-empty list
     * hides that text and appends one inflated row per adapter, in list order.
     */
    fun addSdkIntegrations(successAdapters: List<NetworkStatus.Successful>) {
        val listLayout = findViewById<LinearLayout>(R.id.sdk_integrations)
        if (successAdapters.isEmpty()) {
            findViewById<TextView>(R.id.sdk_integrations_error_message).apply {
                visibility = View.VISIBLE
                text = resources.getText(R.string.com_weldedor_string_sdk_integrations_empty)
            }
        } else {
            findViewById<TextView>(R.id.sdk_integrations_error_message).visibility = View.GONE
            for (successfulAdapter in successAdapters) {
                XMediatorLogger.debug(Category.debuggingSuite) { "Sdk integration: ${successfulAdapter.partnerName}" }
                addPartnerStatusSuccess(successfulAdapter, listLayout)
            }
        }
    }

    /**
     * Shows the missing-integrations section only when the list has entries. An empty list hides
     * the whole section rather than showing a message.
     */
    fun addMissingIntegrations(missingAdapters: List<NetworkStatus.MissingAdapter>) {
        val listLayout = findViewById<LinearLayout>(R.id.adapter_missing_integrations)

        if (missingAdapters.isEmpty()) {
            findViewById<View>(R.id.x3m_missing_integrations_view).visibility = View.GONE
        } else {
            findViewById<View>(R.id.x3m_missing_integrations_view).visibility = View.VISIBLE
            for (missingAdapter in missingAdapters) {
                XMediatorLogger.debug(Category.debuggingSuite) { "Missing integration: ${missingAdapter.partnerName}" }
                addPartnerStatusMissing(missingAdapter, listLayout)
            }
        }
    }

    /**
     * Inflates with attachToRoot=false so the row gets layout params from the parent. The row is
     * attached by the explicit addView at the end.
     */
    private fun addPartnerStatusSuccess(
        item: NetworkStatus.Successful,
        partnerListLayout: LinearLayout
    ) {
        val inflater = LayoutInflater.from(this)
        val partnerView = inflater.inflate(
            R.layout.com_weldedor_layout_list_item_success_partner,
            partnerListLayout,
            false
        )

        partnerView.findViewById<TextView>(R.id.tv_network_name).text = item.partnerName

        partnerView.findViewById<TextView>(R.id.tv_sdk_version).text = item.sdkVersion

        partnerView.findViewById<TextView>(R.id.tv_adapter_version).text = item.adapterVersion

        // The icon is resolved from the partner name alone, so rows with the same name get the
        // same image.
        partnerView.findViewById<RemoteImageView>(R.id.iv_network_image).setNetworkImageUrlByName(item.partnerName)

        partnerListLayout.addView(partnerView)
    }

    /**
     * Mirrors addPartnerStatusSuccess with a different row layout. It shows the adapter's error
     * text in place of the SDK and adapter versions.
     */
    private fun addPartnerStatusMissing(
        item: NetworkStatus.MissingAdapter,
        partnerListLayout: LinearLayout
    ) {
        val inflater = LayoutInflater.from(this)
        val partnerView = inflater.inflate(
            R.layout.com_weldedor_layout_list_item_missing_partner,
            partnerListLayout,
            false
        )

        partnerView.findViewById<TextView>(R.id.tv_network_name).text = item.partnerName

        partnerView.findViewById<TextView>(R.id.tv_adapter_error).text = item.error

        partnerView.findViewById<RemoteImageView>(R.id.iv_network_image).setNetworkImageUrlByName(item.partnerName)

        partnerListLayout.addView(partnerView)
    }

    companion object {
        /**
         * Starts this screen with an explicit intent. It passes no extras, because the screen
         * loads all of its data from the presenter.
         */
        fun launch(context: Context) {
            XMediatorLogger.info(Category.debuggingSuite) { "Launching integration report" }
            context.startActivity(Intent(context, IntegrationReportActivity::class.java))
        }
    }
}
