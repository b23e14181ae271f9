/*
 * Assembles AppDetails from identity values in DIComponent and fixed platform and SDK strings.
 */
package com.drabenex.xmediator.core.di

import com.drabenex.xmediator.core.domain.core.AppDetails

internal class AppDetailsFactory : (() -> AppDetails) {
    /**
     * Adapter versions are fetched on every invoke, while the sdkVersion literal changes only when
     * this line is edited.
     */
    override fun invoke(): AppDetails = AppDetails(
        appKey = DIComponent.appKey,
        platform = "android",
        sdkVersion = "1.43.0",
        bundleId = DIComponent.bundleId,
        appVersion = DIComponent.appVersion,
        clientVersion = DIComponent.clientVersion,
        adapterVersions = DIComponent.adaptersVersionProvider.getAdapterVersions()
    )
}
