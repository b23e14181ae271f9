/*
 * Maps each partner to a NetworkStatus on the IO dispatcher. A version found in the adapter
 * versions map under the partner's classname wins; otherwise the BuildConfig next to the partner
 * class is read by reflection, and any failure there gives MissingAdapter.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.shared.infrastructure.networkstatus

import com.drabenex.xmediator.core.domain.initialization.entities.Partner
import com.drabenex.xmediator.core.infrastructure.providers.AdapterVersionsProvider
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.NetworkStatus
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.NetworkStatusMapperService
import kotlinx.coroutines.withContext

internal class ReflectionNetworkStatusMapperService(
    private val adapterVersionsProvider: AdapterVersionsProvider,
    private val coroutineDispatchers: CoroutineDispatchers
) : NetworkStatusMapperService {
    override suspend fun toNetworksStatus(partners: List<Partner>) = withContext(coroutineDispatchers.IO) {
        val adaptersWithManifestMetadata = adapterVersionsProvider.getAdapterVersions()

        toNetworkStatus(partners, adaptersWithManifestMetadata)
    }

    private fun toNetworkStatus(
        partners: List<Partner>,
        adaptersWithManifestMetadata: Map<String, String>,
    ): List<NetworkStatus> {
        return partners.map { partner ->
            adaptersWithManifestMetadata[partner.classname]?.let { adapterVersion ->
                NetworkStatus.Successful(partner.id, partner.name, adapterVersion.substringBeforeLast("."), adapterVersion)
            } ?: run {
                checkStatusBasedOnClassname(partner)
            }
        }
    }

    @Suppress("TooGenericExceptionCaught")
    private fun checkStatusBasedOnClassname(partner: Partner) = try {
        // For classname "a.b.Adapter" this looks up "a.b.BuildConfig".
        val buildConfigClassName = partner.classname.substringBeforeLast(".") + ".BuildConfig"
        val currentVersion =
            Class.forName(buildConfigClassName).getField("VERSION_NAME").get(null) as String
        NetworkStatus.Successful(
            partnerId = partner.id,
            partnerName = partner.name,
            sdkVersion = currentVersion.substringBeforeLast("."),
            adapterVersion = currentVersion,
        )
    } catch (e: Throwable) {
        // Throwable is caught so class loading or static init errors, not only exceptions, also
        // map to MissingAdapter.
        NetworkStatus.MissingAdapter(
            partnerId = partner.id,
            partnerName = partner.name,
        )
    }
}
