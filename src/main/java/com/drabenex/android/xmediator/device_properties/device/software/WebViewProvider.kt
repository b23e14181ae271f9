/*
 * Reports the package name and version of the device's active WebView, gated by a global toggle.
 * initialize stores the Application, getInfoMap reads the package again on each call, and close
 * clears the Application, so later calls return an empty map.
 */
package com.drabenex.android.xmediator.device_properties.device.software

import android.app.Application

import androidx.webkit.WebViewCompat

import com.drabenex.android.xmediator.device_properties.domain.InfoLevel
import com.drabenex.android.xmediator.device_properties.domain.Key
import com.drabenex.android.xmediator.device_properties.domain.key
import com.drabenex.android.xmediator.device_properties.domain.PropertyProvider
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger

class WebViewProvider : PropertyProvider {

    private var application: Application? = null

    override fun initialize(application: Application) {
        this.application = application
    }

    override fun getInfoMap(infoLevel: InfoLevel): Map<String, Any> {
        // The toggle is checked first, so disabled tracking yields an empty map even after
        // initialize.
        if (!XMediatorToggles.trackWebViewProperties) return emptyMap()
        val application = application ?: return emptyMap()
        return retrieveWebViewInfo(application)
    }

    private fun retrieveWebViewInfo(app: Application): Map<String, String> {
        try {
            // A null result means no WebView package was found. The next lines then report
            // "unknown" for both fields.
            val webViewPackage = WebViewCompat.getCurrentWebViewPackage(app)
            val packageName = webViewPackage?.packageName ?: "unknown"
            val version = webViewPackage?.versionName ?: "unknown"
            return mapOf(
                key(Key.WEB_VIEW_PACKAGE_NAME) to packageName,
                key(Key.WEB_VIEW_PACKAGE_VERSION) to version,
            )
        } catch (
            @Suppress("TooGenericExceptionCaught")
            exception: Exception,
        ) {
            // Failures are logged and swallowed, giving an empty map rather than partial entries.
            XMediatorLogger.warning(Category.default) { "Error retrieving WebView info: $exception" }
            return emptyMap()
        }
    }

    override fun close() {
        application = null
    }
}
