/*
 * Looks up the host app's versionName for bundleId and returns an empty string when that name is
 * null or the lookup throws.
 */
package com.drabenex.xmediator.core.di

internal class AppVersionFactory : (() -> String) {
    override fun invoke(): String {
        return try {
            DIComponent.application.packageManager.getPackageInfo(DIComponent.bundleId, 0).versionName ?: ""
        } catch (_: Exception) {
            ""
        }
    }
}
