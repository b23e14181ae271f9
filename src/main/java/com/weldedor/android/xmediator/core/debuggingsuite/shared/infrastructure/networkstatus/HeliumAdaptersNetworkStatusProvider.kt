/*
 * Reports whether Chartboost Mediation adapters are present, and their versions, by reflection
 * when the partner list includes Helium mediation. Behind a feature toggle, provideFor checks the
 * partners. It then probes each adapter by loading its class and reading a version constant from
 * the BuildConfig in that adapter's package. Each probe yields either a Successful status or a
 * MissingAdapter one, so one missing adapter never hides the others.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.shared.infrastructure.networkstatus

import com.drabenex.xmediator.core.domain.initialization.entities.Partner
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.NetworkStatus
import com.weldedor.android.xmediator.core.debuggingsuite.shared.infrastructure.debuggingSuite
import kotlinx.coroutines.withContext

class HeliumAdaptersNetworkStatusProvider(
    private val coroutineDispatchers: CoroutineDispatchers
) : NetworkStatusProvider {

    /**
     * Both checks return an empty list rather than statuses, so nothing is added when the toggle
     * is off or no partner is Helium.
     */
    override suspend fun provideFor(partners: List<Partner>): List<NetworkStatus> = withContext(coroutineDispatchers.IO) {
        if (!XMediatorToggles.debuggingSuiteHeliumAdapters) {
            emptyList()
        } else {
            if (!partners.containsHelium()) {
                emptyList()
            } else {
                findChartboostAdapters()
            }
        }
    }

    private fun List<Partner>.containsHelium() = any { it.isHelium() }

    /**
     * A partner counts as Helium when its class name contains the prefix anywhere or its id equals
     * the Chartboost Mediation id exactly.
     */
    private fun Partner.isHelium() =
        classname.contains(HELIUM_MEDIATION_PREFIX) || id == HELIUM_MEDIATION_CHARTBOOST_ID

    /**
     * A second toggle decides whether the Meta adapter is probed; the Chartboost and Google
     * bidding probes always run, in that order.
     */
    private fun findChartboostAdapters() =
        if (XMediatorToggles.isDebuggingSuiteHeliumMetaAdapterEnabled) {
            listOf(
                chartboostAdapter(),
                googleBiddingAdapter(),
                metaAdapter()
            )
        } else {
            listOf(
                chartboostAdapter(),
                googleBiddingAdapter()
            )
        }

    /**
     * Names built for this probe: class
     * com.chartboost.mediation.chartboostadapter.ChartboostAdapter, and field
     * CHARTBOOST_MEDIATION_CHARTBOOST_ADAPTER_VERSION on
     * com.chartboost.mediation.chartboostadapter.BuildConfig.
     */
    private fun chartboostAdapter() =
        findChartboostAdapter(
            partnerId = CHARTBOOST_VIA_HELIUM_PARTNER_ID,
            adapterPackage = "$TPNS_CHARTBOOST_MEDIATION_PACKAGE.$HELIUM_CHARTBOOST_TPN",
            adapterClass = ADAPTER_CLASS,
            adapterVersionId = "${CHARTBOOST_MEDIATION_FIELD_PREFIX}${HELIUM_TPN_CHARTBOOST_PREFIX}${ADAPTER_VERSION_SUFFIX}",
        )

    private fun googleBiddingAdapter() =
        findChartboostAdapter(
            partnerId = GOOGLE_BIDDING_VIA_HELIUM_PARTNER_ID,
            adapterPackage = "$TPNS_CHARTBOOST_MEDIATION_PACKAGE.$HELIUM_GOOGLE_BIDDING_TPN",
            adapterClass = GOOGLE_BIDDING_ADAPTER_CLASS,
            adapterVersionId = "${CHARTBOOST_MEDIATION_FIELD_PREFIX}${HELIUM_TPN_GOOGLE_BIDDING_PREFIX}${ADAPTER_VERSION_SUFFIX}",
        )

    private fun metaAdapter() =
        findChartboostAdapter(
            partnerId = META_AUDIENCE_VIA_HELIUM_PARTNER_ID,
            adapterPackage = "$TPNS_CHARTBOOST_MEDIATION_PACKAGE.$HELIUM_META_AUDIENCE_TPN",
            adapterClass = META_ADAPTER_CLASS,
            adapterVersionId = "${CHARTBOOST_MEDIATION_FIELD_PREFIX}${HELIUM_TPN_META_AUDIENCE_PREFIX}${ADAPTER_VERSION_SUFFIX}",
        )

    private fun findChartboostAdapter(
        partnerId: String,
        adapterPackage: String,
        adapterClass: String,
        adapterVersionId: String
    ): NetworkStatus = try {
        // The loaded class is discarded; the call only shows that the adapter is on the classpath,
        // and it throws ClassNotFoundException when it is not.
        Class.forName("$adapterPackage.$adapterClass")
        // getBuildConfigField catches its own failures, so an adapter that is present but has an
        // unreadable version still becomes Successful with "Unknown".
        val adapterInfo = getBuildConfigField(partnerId, adapterPackage, adapterVersionId)

        // The partner id is also used as the name. The same version string fills both the SDK
        // and the adapter version.
        NetworkStatus.Successful(
            partnerName = partnerId,
            partnerId = partnerId,
            sdkVersion = adapterInfo,
            adapterVersion = adapterInfo,
        )
    } catch (classNotFoundException: ClassNotFoundException) {
        // ClassNotFoundException is caught before the general Exception clause, so an absent
        // adapter yields MissingAdapter with no error text, while any other failure carries
        // ADAPTER_INFO_ERROR.
        XMediatorLogger.debug(Category.debuggingSuite) {
            "Adapter for $partnerId not found: ${classNotFoundException.message}"
        }
        NetworkStatus.MissingAdapter(
            partnerName = partnerId,
            partnerId = partnerId
        )
    } catch (exception: Exception) {
        XMediatorLogger.warning(Category.debuggingSuite) {
            "Failed to retrieve adapter info for $partnerId: ${exception.message}"
        }
        NetworkStatus.MissingAdapter(
            partnerName = partnerId,
            partnerId = partnerId,
            error = ADAPTER_INFO_ERROR,
        )
    }

    private fun getBuildConfigField(
        partnerId: String,
        adapterPackage: String,
        adapterVersionId: String
    ) =
        try {
            // The field is static, so get takes null as its receiver; a field that is not a String
            // makes the cast throw, which lands in the same catch as a missing class or field.
            Class.forName("$adapterPackage.$BUILD_CONFIG_CLASS")
                .getField(adapterVersionId)
                .get(null) as String
        } catch (exception: Exception) {
            XMediatorLogger.warning(Category.debuggingSuite) {
                "Failed to read BuildConfig field for $partnerId: ${exception.message}"
            }
            UNKNOWN_VERSION_VALUE
        }

    private companion object {
        /**
         * Matched as a substring anywhere in a partner's class name, not only at its start.
         */
        private const val HELIUM_MEDIATION_PREFIX = "XMediatorHeliumMediationNetwork"
        private const val CHARTBOOST_MEDIATION_FIELD_PREFIX = "CHARTBOOST_MEDIATION_"
        private const val HELIUM_TPN_CHARTBOOST_PREFIX = "CHARTBOOST"
        private const val HELIUM_TPN_GOOGLE_BIDDING_PREFIX = "GOOGLE_BIDDING"
        private const val HELIUM_TPN_META_AUDIENCE_PREFIX = "META_AUDIENCE_NETWORK"
        private const val HELIUM_MEDIATION_CHARTBOOST_ID = "chartboost_mediation"
        private const val CHARTBOOST_VIA_HELIUM_PARTNER_ID = "ChartboostViaHelium"
        private const val GOOGLE_BIDDING_VIA_HELIUM_PARTNER_ID = "GoogleBiddingViaHelium"
        private const val META_AUDIENCE_VIA_HELIUM_PARTNER_ID = "MetaAudienceViaHelium"

        private const val TPNS_CHARTBOOST_MEDIATION_PACKAGE = "com.chartboost.mediation"
        private const val HELIUM_CHARTBOOST_TPN = "chartboostadapter"
        private const val HELIUM_GOOGLE_BIDDING_TPN = "googlebiddingadapter"
        private const val HELIUM_META_AUDIENCE_TPN = "metaaudiencenetworkadapter"
        private const val ADAPTER_CLASS = "ChartboostAdapter"
        private const val GOOGLE_BIDDING_ADAPTER_CLASS = "GoogleBiddingAdapter"
        private const val META_ADAPTER_CLASS = "MetaAudienceNetworkAdapter"
        private const val ADAPTER_VERSION_SUFFIX = "_ADAPTER_VERSION"
        private const val BUILD_CONFIG_CLASS = "BuildConfig"
        private const val UNKNOWN_VERSION_VALUE = "Unknown"
        private const val ADAPTER_INFO_ERROR = "Failed to retrieve adapter info."
    }
}
