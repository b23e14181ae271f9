package com.weldedor.android.xmediator.core.debuggingsuite.shared.infrastructure.networkstatus

import com.drabenex.xmediator.core.domain.initialization.entities.Partner
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.google.ads.mediation.facebook.BuildConfig
import com.google.ads.mediation.facebook.FacebookMediationAdapter
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.NetworkStatus
import com.weldedor.android.xmediator.core.debuggingsuite.shared.infrastructure.debuggingSuite
import kotlinx.coroutines.withContext

private fun metaViaAdMobDebugFlag() = XMediatorToggles.debuggingSuiteMetaViaAdMob

/**
 * Provider for Meta (Facebook) ads via AdMob mediation that:
 * - Checks for Meta via AdMob adapter class presence
 * - Reads the Meta SDK and adapter versions
 * - Uses IO dispatcher for all operations
 */
internal class MetaViaAdMobNetworkStatusProvider(
    private val coroutineDispatchers: CoroutineDispatchers,
    private val isMetaViaAdMobDebugEnabled: () -> Boolean = { metaViaAdMobDebugFlag() },
) : NetworkStatusProvider {

    override suspend fun provideFor(partners: List<Partner>) =
        withContext(coroutineDispatchers.IO) {
            // When the debug flag is off, no Meta via AdMob entry is reported at all, not even a
            // MissingAdapter one.
            if(!isMetaViaAdMobDebugEnabled()) return@withContext emptyList()

            // At most one status is returned, and the partners list is not consulted.
            listOf(
                addMetaViaAdMobAdapter()
            )
        }

    /**
     * Adds Meta Via AdMob to the debugging tool data model.
     * It tries to get status for the facebook & Meta via AdMob adapters.
     */
    @Suppress("TooGenericExceptionCaught")
    private fun addMetaViaAdMobAdapter(): NetworkStatus =
        try {
            // Touching the adapter class fails when the Meta via AdMob adapter is missing
            FacebookMediationAdapter.TAG
            // sdkVersion carries the Meta SDK version and adapterVersion the adapter
            // version. Either may be "Unknown", since both getters handle their own failures.
            NetworkStatus.Successful(
                partnerId = "MetaViaAdMob",
                partnerName = "MetaViaAdMob",
                sdkVersion = getMetaSDKVersion(),
                adapterVersion = getGoogleAdapterForMetaVersion(),
            )
        } catch (e: ClassNotFoundException) {
            // A missing class is logged at debug level and yields MissingAdapter without an error
            // message. Other failures below log a warning and set one.
            XMediatorLogger.debug(
                Category.debuggingSuite
            ) { "Meta Via AdMob is not found: ${e.message}" }
            NetworkStatus.MissingAdapter(
                partnerId = "MetaViaAdMob",
                partnerName = "MetaViaAdMob"
            )
        } catch (e: Exception) {
            XMediatorLogger.warning(
                Category.debuggingSuite
            ) { "Error checking MetaViaAdMob: ${e.message}" }
            NetworkStatus.MissingAdapter(
                partnerId = "MetaViaAdMob", partnerName = "MetaViaAdMob", error = "Failed to retrieve adapter info."
            )
        }

    /**
     * Gets the installed Meta Via AdMob adapter version
      */
    @Suppress("TooGenericExceptionCaught")
    private fun getGoogleAdapterForMetaVersion() =
        try {
            // ADAPTER_VERSION is static, hence get(null). A missing field or a non-String value
            // ends in "Unknown" instead of failing the whole status.
            val buildConfigClass = BuildConfig::class.java
            val versionField = buildConfigClass.getField("ADAPTER_VERSION")
            versionField.get(null) as String
        } catch (e: Exception) {
            XMediatorLogger.warning(
                Category.debuggingSuite
            ) { "Could not retrieve Google Mobile Ads Adapter for Meta version: ${e.message}" }
            "Unknown"
        }

    /**
     * Gets the installed Meta Audience Network SDK Android version
     */
    @Suppress("TooGenericExceptionCaught")
    private fun getMetaSDKVersion() =
        try {
            com.facebook.ads.BuildConfig.DEBUG
            val buildConfigClass = com.facebook.ads.BuildConfig::class.java
            val versionField = buildConfigClass.getField("VERSION_NAME")
            versionField.get(null) as String
        } catch (e: Exception) {
            XMediatorLogger.warning(
                Category.debuggingSuite
            ) { "Could not retrieve Facebook SDK version: ${e.message}" }
            "Unknown"
        }
}
