/*
 * Checks that picking a network in the in-app testing screen marks it as selected there and in the
 * suite's main menu, and that the finish button clears it from both. The screens fill in
 * asynchronously, so each expectation is polled with await instead of being asserted once.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.inapp.view

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.drabenex.xmediator.core.R
import com.weldedor.android.xmediator.core.debuggingsuite.SuiteHost
import com.weldedor.android.xmediator.core.debuggingsuite.SuiteHost.await
import com.weldedor.android.xmediator.core.debuggingsuite.SuiteHost.shown
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InAppNetworkTestingActivityTest {

    @Test
    fun selectedNetworkSavedAndCleared() {
        val activity = SuiteHost.activity()
        SuiteHost.startWith(activity)
        val testing = SuiteHost.openFromMenu(activity, R.id.buttonInAppTesting, InAppNetworkTestingActivity::class.java)
        val list = testing.findViewById<LinearLayout>(R.id.in_app_testing_networks)
        // The network rows appear only after loading. The wait retries until a row exists whose
        // first shown text is the wanted name.
        val pangle = await { (0 until list.childCount).map(list::getChildAt).firstOrNull { it.shown().firstOrNull() == "Pangle" } }
        pangle.performClick()
        await { testing.shown().takeIf { "Testing Pangle" in it && "Finish test" in it } }
        // The main menu shows the selected network with its own finish button.
        val menu = SuiteHost.openSuite(activity)
        await { menu.findViewById<View>(R.id.containerSelectedPartner).shown().takeIf { it == listOf("Pangle", "Finish test") } }

        testing.findViewById<View>(R.id.buttonFinishTest).performClick()
        // Finishing from the testing screen must hide the label there and also hide the container
        // in the menu opened earlier, without reopening that menu.
        await { testing.findViewById<TextView>(R.id.in_app_testing_selected_network).takeIf { it.visibility == View.GONE } }
        await { menu.findViewById<View>(R.id.containerSelectedPartner).takeIf { it.visibility == View.GONE } }
    }
}
