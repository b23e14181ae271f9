/*
 * Hosts the in-app testing screen. onCreate sets up the window and toolbar, gets a view model from
 * DIComponent and starts two main-thread collectors. One collector rebuilds the network list on
 * each emission. The other shows or hides the selection label and the finish button together. Taps
 * go to the view model, and their results come back only through its flows. onDestroy cancels the
 * collectors before clearing the view model.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.inapp.view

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
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.weldedor.android.xmediator.core.debuggingsuite.inapp.presentation.InAppNetworkTestingContract
import com.weldedor.android.xmediator.core.debuggingsuite.main.view.widget.X3MToolbar
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.NetworkStatus
import com.weldedor.android.xmediator.core.debuggingsuite.shared.infrastructure.debuggingSuite
import com.weldedor.android.xmediator.core.debuggingsuite.shared.view.RemoteImageView
import com.weldedor.android.xmediator.core.debuggingsuite.shared.view.setNetworkImageUrlByName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Lists the networks that can be tested; tapping one selects it for in-app testing, and the
 * finish button ends the test.
 */
class InAppNetworkTestingActivity : Activity() {

    /**
     * Created in onCreate and cancelled in onDestroy, so both collectors live exactly as long as
     * the activity.
     */
    private lateinit var mainScope: CoroutineScope
    private lateinit var viewModel: InAppNetworkTestingContract

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The collectors run on the main dispatcher because they touch views directly.
        mainScope = CoroutineScope(CoroutineDispatchers().main)
        window.statusBarColor = ContextCompat.getColor(this, R.color.com_weldedor_color_x3m_red)
        setContentView(R.layout.com_weldedor_layout_activity_in_app_network_testing)
        actionBar?.hide()
        // Whichever contract implementation DIComponent returns is used through the interface
        // only, so this screen makes no assumption about whether the SDK is initialized.
        viewModel = DIComponent.createInAppNetworkTestingViewModel()
        findViewById<X3MToolbar>(R.id.toolbar).setNavigationAction { finish() }
        // The click only asks the view model to clear the selection. The button hides once
        // selectedNetwork then emits null.
        findViewById<View>(R.id.buttonFinishTest).setOnClickListener { viewModel.onFinishTestClicked() }
        // Called after setContentView, because the collectors look up views by id.
        observeViewModel()
    }

    /**
     * The scope is cancelled first, so no collector updates views while the view model is being
     * torn down.
     */
    override fun onDestroy() {
        mainScope.cancel()
        viewModel.onCleared()
        super.onDestroy()
    }

    private fun observeViewModel() {
        mainScope.launch {
            viewModel.testableNetworks.collect { networks -> showNetworks(networks) }
        }
        mainScope.launch {
            // A null selection sets both the label and the finish button to GONE. Any name sets
            // both to VISIBLE, so the two always show together.
            viewModel.selectedNetwork.collect { selectedNetwork ->
                val visibility = if (selectedNetwork == null) View.GONE else View.VISIBLE
                findViewById<TextView>(R.id.in_app_testing_selected_network).apply {
                    this.visibility = visibility
                    // When hidden, the text is set to null rather than left at the previous name.
                    text = selectedNetwork?.let {
                        getString(R.string.com_weldedor_string_in_app_testing_selected_network, it)
                    }
                }
                findViewById<View>(R.id.buttonFinishTest).visibility = visibility
            }
        }
    }

    /**
     * Redraws the whole list from scratch on each emission. An empty list shows the empty message
     * and leaves the list layout with no rows.
     */
    private fun showNetworks(networks: List<NetworkStatus.Successful>) {
        findViewById<View>(R.id.in_app_testing_empty_message).visibility =
            if (networks.isEmpty()) View.VISIBLE else View.GONE
        val listLayout = findViewById<LinearLayout>(R.id.in_app_testing_networks)
        // Without removing the old rows, each emission would append a second copy of the list.
        listLayout.removeAllViews()
        val inflater = LayoutInflater.from(this)
        for (network in networks) {
            // Inflating with the list as parent but attachToRoot false gives the row the parent's
            // layout params; it is then added explicitly below.
            val networkView = inflater.inflate(R.layout.com_weldedor_layout_list_item_success_partner, listLayout, false)
            networkView.findViewById<TextView>(R.id.tv_network_name).text = network.partnerName
            networkView.findViewById<TextView>(R.id.tv_sdk_version).text = network.sdkVersion
            networkView.findViewById<TextView>(R.id.tv_adapter_version).text = network.adapterVersion
            networkView.findViewById<RemoteImageView>(R.id.iv_network_image).setNetworkImageUrlByName(network.partnerName)
            // Each row captures its own partner name, so a tap saves that network's name.
            networkView.setOnClickListener { viewModel.onNetworkSelected(network.partnerName) }
            listLayout.addView(networkView)
        }
    }

    companion object {
        /**
         * Only logs and starts the activity with a plain intent on the given context.
         */
        fun launch(context: Context) {
            XMediatorLogger.info(Category.debuggingSuite) { "Launching in-app network testing" }
            context.startActivity(Intent(context, InAppNetworkTestingActivity::class.java))
        }
    }
}
