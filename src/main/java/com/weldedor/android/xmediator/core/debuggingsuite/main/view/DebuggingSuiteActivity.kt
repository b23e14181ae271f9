/*
 * Hosts the debugging suite's main menu. onCreate builds a main-thread scope and the view model,
 * wires each button to another suite screen, and collects the selected network to show or hide the
 * partner row. Feature toggles decide which buttons and labels appear. A confirmation dialog
 * forwards the stop-test choice to the view model. onDestroy clears the view model and then
 * cancels the scope.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.main.view

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.drabenex.xmediator.core.di.DIComponent
import com.drabenex.xmediator.core.R
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.weldedor.android.xmediator.core.debuggingsuite.debug.DeveloperSettingsScreen
import com.weldedor.android.xmediator.core.debuggingsuite.inapp.view.InAppNetworkTestingActivity
import com.weldedor.android.xmediator.core.debuggingsuite.main.presentation.MainMenuContract
import com.weldedor.android.xmediator.core.debuggingsuite.privacy.view.PrivacySettingsActivity
import com.weldedor.android.xmediator.core.debuggingsuite.report.view.IntegrationReportActivity
import com.weldedor.android.xmediator.core.debuggingsuite.shared.infrastructure.debuggingSuite
import com.weldedor.android.xmediator.core.debuggingsuite.shared.view.RemoteImageView
import com.weldedor.android.xmediator.core.debuggingsuite.shared.view.setNetworkImageUrlByName

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

internal class DebuggingSuiteActivity : Activity() {
    /**
     * Both fields are assigned in setUpFields during onCreate; observeViewModel and onDestroy read
     * them, so they must not run before it.
     */
    private lateinit var viewModel: MainMenuContract
    private lateinit var mainScope: CoroutineScope

    companion object {
        /**
         * Sets FLAG_ACTIVITY_NEW_TASK so callers can pass a non-Activity context, such as the
         * application context, which Android rejects for activity starts without this flag.
         */
        fun launch(context: Context) {
            XMediatorLogger.info(Category.debuggingSuite) { "Launching debugging suite" }
            Intent(context, DebuggingSuiteActivity::class.java)
                .apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                .also { context.startActivity(it) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Tints the status bar with the suite's background color so it blends with the screen.
        window.statusBarColor = ContextCompat.getColor(this, R.color.com_weldedor_color_background)
        setContentView(R.layout.com_weldedor_layout_activity_debugging_suite)
        actionBar?.hide()
        // Order matters: setContentView must come first so findViewById resolves, and setUpFields
        // must assign the scope and view model before observeViewModel uses them.
        setUpFields()
        setUpViews()
        observeViewModel()
    }

    /**
     * Cancels the view model's work first, then this scope, so no collection keeps touching views
     * of a destroyed activity.
     */
    override fun onDestroy() {
        viewModel.onCleared()
        mainScope.cancel()
        super.onDestroy()
    }

    private fun setUpFields() {
        mainScope = CoroutineScope(Dispatchers.Main)
        viewModel = DIComponent.createMainMenuViewModel()
    }

    private fun setUpViews() {
        findViewById<View>(R.id.iconToolbarClose).setOnClickListener {
            finish()
        }
        findViewById<View>(R.id.buttonIntegrationReport).setOnClickListener {
            IntegrationReportActivity.launch(context = this)
        }
        findViewById<View>(R.id.buttonInAppTesting).apply {
            setOnClickListener { InAppNetworkTestingActivity.launch(context = this@DebuggingSuiteActivity) }
        }
        findViewById<View>(R.id.buttonFinishTest).apply {
            setOnClickListener { showStopTestDialog() }
        }
        // Hides both live-testing views up front; observeViewModel re-applies the same toggle on
        // every emission, so it will not reveal them.
        if (XMediatorToggles.liveTestingEnabled.not()) {
            findViewById<View>(R.id.buttonInAppTesting).visibility = View.GONE
            findViewById<View>(R.id.containerSelectedPartner).visibility = View.GONE
        }

        // When the toggle is off, this button's visibility and click handling come only from the
        // layout.
        if (XMediatorToggles.isConsentResolverEnabled) {
            findViewById<View>(R.id.buttonPrivacySettings).apply {
                visibility = View.VISIBLE
                setOnClickListener {
                    PrivacySettingsActivity.launch(context = this@DebuggingSuiteActivity)
                }
            }
        }

        showDeveloperSettings()
    }

    private fun showDeveloperSettings() {
        // Returns early when the toggle is off, so the developer-settings label is never added.
        if (!XMediatorToggles.debuggingSuiteDeveloperSettings) return

        TextView(this).apply {
            text = "Developer settings"

            setOnClickListener {
                DeveloperSettingsScreen.showIn(context = this@DebuggingSuiteActivity)
            }

            // Converts 8 dp to pixels using the system display metrics; for example, a density of
            // 2.0 gives 16 px on each side.
            val paddingPx = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                8f,
                Resources.getSystem().displayMetrics
            ).toInt()

            setPadding(
                paddingPx,
                paddingPx,
                paddingPx,
                paddingPx
            )

        }.run {
            // addContentView places the label over the inflated layout rather than inside it. The
            // gravity centers it horizontally along the bottom edge.
            addContentView(
                this,
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    gravity = Gravity.CENTER or Gravity.BOTTOM
                }
            )
        }
    }

    private fun observeViewModel() {
        // Collects on the main dispatcher, so view changes run on the UI thread. The state flow's
        // initial null first hides the partner row.
        mainScope.launch {
            viewModel.selectedNetwork.collect { selectedNetwork: String? ->
                if (XMediatorToggles.liveTestingEnabled) {
                    findViewById<View>(R.id.buttonInAppTesting).visibility = View.VISIBLE
                } else {
                    findViewById<View>(R.id.buttonInAppTesting).visibility = View.GONE
                }
                // The row shows only when both conditions hold. A non-null name with live testing
                // on fills the name text and the network image. A null name, or the toggle off,
                // hides the row.
                if (selectedNetwork != null && XMediatorToggles.liveTestingEnabled) {
                    findViewById<TextView>(R.id.containerSelectedPartnerPartnerName).text = selectedNetwork
                    findViewById<View>(R.id.containerSelectedPartner).visibility = View.VISIBLE
                    findViewById<RemoteImageView>(R.id.networkImage).setNetworkImageUrlByName(selectedNetwork)
                } else {
                    findViewById<View>(R.id.containerSelectedPartner).visibility = View.GONE
                }
            }
        }
    }

    /**
     * Only the positive button triggers clearing. The negative listener is empty, so that button
     * just dismisses the dialog.
     */
    private fun showStopTestDialog() {
        AlertDialog.Builder(this)
            .setTitle(R.string.com_weldedor_string_in_app_testing_dialog_title)
            .setMessage(R.string.com_weldedor_string_in_app_testing_dialog_stop_message)
            .setPositiveButton(R.string.com_weldedor_string_in_app_testing_dialog_stop_test) { _, _ ->
                viewModel.onFinishTestClicked()
            }
            .setNegativeButton(R.string.com_weldedor_string_cancel) { _, _ ->
            }
            .show()
    }
}
