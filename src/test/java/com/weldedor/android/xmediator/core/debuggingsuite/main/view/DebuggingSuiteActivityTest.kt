/*
 * Checks that the suite menu shows buttons according to the enabled toggles: three with the
 * defaults, and two once only the developer-settings toggle is set.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.main.view

import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.weldedor.android.xmediator.core.debuggingsuite.SuiteHost
import com.weldedor.android.xmediator.core.debuggingsuite.SuiteHost.shown
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DebuggingSuiteActivityTest {

    @Test
    fun menuButtonsFollowToggles() {
        val activity = SuiteHost.activity()
        // The toggles are global state. The originals are saved here and restored in finally so
        // later tests see the defaults.
        val defaults = XMediatorToggles.enabledToggles
        assertEquals(listOf("Integration report", "In-app network testing", "Privacy settings"), SuiteHost.openSuite(activity).shown())

        XMediatorToggles.setInternalToggles(setOf("xmediator_x3m_debugging_suite_developer_settings"))
        try {
            assertEquals(listOf("Integration report", "Developer settings"), SuiteHost.openSuite(activity).shown())
        } finally {
            XMediatorToggles.setInternalToggles(defaults)
        }
    }
}
