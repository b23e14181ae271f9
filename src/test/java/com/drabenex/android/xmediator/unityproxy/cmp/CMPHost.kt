package com.drabenex.android.xmediator.unityproxy.cmp

import android.app.Activity
import android.app.AlertDialog
import com.drabenex.android.xmediator.unityproxy.dto.CMPDebugSettingDto
import com.drabenex.android.xmediator.unityproxy.dto.ConsentInformationDto
import com.drabenex.android.xmediator.unityproxy.dto.InitSettingsDto
import com.drabenex.android.xmediator.unityproxy.initialize.UnityHost
import com.drabenex.android.xmediator.unityproxy.initialize.UnityHost.await
import com.weldedor.android.xmediator.unityproxy.XMediatorAdsProxy
import java.util.concurrent.LinkedBlockingQueue
import org.robolectric.shadows.ShadowAlertDialog

/** The Unity host's part in the CMP tests: startWith with CMP automation, the form's buttons, showPrivacyForm's outcome. */
object CMPHost {
    /** Starts the SDK against the back-end stand-in with automated consent gathering in [geography] (1 EEA, 2 not EEA). */
    fun startWith(activity: Activity, geography: Int) = UnityHost.Callbacks().also {
        UnityHost.backend
        val consent = ConsentInformationDto(null, null, false, true, CMPDebugSettingDto(geography))
        XMediatorAdsProxy.startWith(activity, UnityHost.UNITY_VERSION, "demo-app-key",
            InitSettingsDto(null, false, false, null, null, consent), it)
    }

    fun shownDialog() = (ShadowAlertDialog.getLatestDialog() as AlertDialog?)?.takeIf { it.isShowing }

    fun click(button: Int) = await { shownDialog() }.getButton(button).performClick()

    /** Shows the form, clicks [button] if given and returns onComplete's error, or "none". */
    fun showPrivacyForm(activity: Activity, button: Int? = null) = LinkedBlockingQueue<String>().let { result ->
        CMPProviderProxy.showPrivacyForm(activity, object : UnityShowPrivacyFormCallback {
            override fun onComplete(error: String?) { result.add(error ?: "none") }
        })
        button?.let { click(it) }
        await { result.peek() }
    }
}
