/*
 * Shows a one-off dialog listing the SDK host, whether the DI component is initialized and the
 * XMediatorToggles flags that shape the debugging suite. The values are read when the dialog is
 * built.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.debug

import android.app.AlertDialog
import android.content.Context
import com.drabenex.xmediator.core.di.DIComponent
import com.drabenex.xmediator.core.utils.HostSupplier
import com.drabenex.xmediator.core.utils.XMediatorToggles

/**
 * A dialog with the settings the suite runs under: the SDK's host, whether it is initialized and
 * the toggles that shape the suite.
 */
internal object DeveloperSettingsScreen {

    /**
     * Each pair becomes one line of the form name: value, in list order. The OK button has no
     * listener, so tapping it only dismisses the dialog.
     */
    fun showIn(context: Context) {
        AlertDialog.Builder(context)
            .setTitle("Developer settings")
            .setMessage(settings().joinToString(separator = "\n") { (name, value) -> "$name: $value" })
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /**
     * with(XMediatorToggles) lets the toggle properties be read without a prefix. A new setting
     * shows up in the dialog once it is added to this list.
     */
    private fun settings(): List<Pair<String, Any>> = with(XMediatorToggles) {
        listOf(
            "Host" to HostSupplier.host,
            "Initialized" to DIComponent.isInitialized(),
            "Live testing" to liveTestingEnabled,
            "Consent resolver" to isConsentResolverEnabled,
            "Shake detection" to isDebuggerSuiteShakeDetectionEnabled,
            "Helium adapters" to debuggingSuiteHeliumAdapters,
            "Meta via AdMob" to debuggingSuiteMetaViaAdMob,
        )
    }
}
