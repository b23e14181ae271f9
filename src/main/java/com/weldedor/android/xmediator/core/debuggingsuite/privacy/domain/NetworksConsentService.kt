/*
 * Sorts partner networks into buckets by consent status for the debugging suite. getNetworksStatus
 * waits for initialization status values equal to Success and maps each one to a fresh snapshot
 * from readNetworksConsent. If the status flow completes without any Success, it emits
 * NotAvailable instead. readNetworksConsent reads the partners from the network repository and
 * checks each one through ConsentUtils. It uses the TCF vendor id when there is one, otherwise the
 * AC vendor id.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.privacy.domain

import com.drabenex.xmediator.core.domain.initialization.entities.Partner
import com.weldedor.android.xmediator.core.api.ConsentUtils
import com.weldedor.android.xmediator.core.debuggingsuite.report.domain.NetworkRepository
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.DebuggingSuiteRepository
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.InitializationStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEmpty

class NetworksConsentService(
    private val debuggingSuiteRepository: DebuggingSuiteRepository,
    private val networksRepository: NetworkRepository
) {

    /**
     * Every Success value re-reads the partners, so a repeated Success yields a repeated snapshot.
     * onEmpty only fires when the upstream completes with nothing passing the filter.
     */
    fun getNetworksStatus(): Flow<NetworksConsent> {
        return debuggingSuiteRepository.getInitializationStatus()
            .filter { it == InitializationStatus.Success }
            .map {
                readNetworksConsent()
            }.onEmpty {
                emit(NetworksConsent.NotAvailable)
            }
    }

    internal fun readNetworksConsent(): NetworksConsent {
        // Every bucket is filled by walking this list, so sorting here keeps each bucket in name
        // order.
        val allNetworks = networksRepository.getPartners().sortedBy { it.name }
        val withTcConsentPurpose = mutableListOf<NetworkConsent>()
        val withAcConsentPurpose = mutableListOf<NetworkConsent>()
        val withoutTcfConsentPurpose = mutableListOf<NetworkConsent>()
        val withoutAcConsentPurpose = mutableListOf<NetworkConsent>()
        val withoutConsentStatus = mutableListOf<NetworkConsent>()

        // A partner with a valid TCF id is checked only against TCF consent, even if it also has
        // an AC id. A null answer means its status is unknown.
        allNetworks.filter { it.getTcfVendorId() != null }
            .map { NetworkConsent(it.id, it.getTcfVendorId()!!, it.name) }
            .forEach { network ->
                when (ConsentUtils.hasTcConsent(network.vendorId!!)) {
                    true -> withTcConsentPurpose.add(network)
                    false -> withoutTcfConsentPurpose.add(network)
                    null -> withoutConsentStatus.add(network)
                }
            }

        // Networks without a TCF vendor id fall back to their Additional Consent vendor id
        allNetworks.filter { it.getTcfVendorId() == null && it.getAcVendorId() != null }
            .map { NetworkConsent(it.id, it.getAcVendorId()!!, it.name) }
            .forEach { network ->
                when (ConsentUtils.hasAcConsent(network.vendorId!!)) {
                    true -> withAcConsentPurpose.add(network)
                    false -> withoutAcConsentPurpose.add(network)
                    null -> withoutConsentStatus.add(network)
                }
            }

        // Partners with neither id, including ids that are not numeric strings, go into
        // withoutConsentStatus with a null vendor id. They come after the partners whose status
        // was unknown.
        val networkWithoutAdditionalConsent = allNetworks
            .filter { it.getTcfVendorId() == null && it.getAcVendorId() == null }
            .map { NetworkConsent(it.id, null, it.name) }
        withoutConsentStatus.addAll(networkWithoutAdditionalConsent)

        return NetworksConsent.Success(
            withTcConsentPurpose,
            withAcConsentPurpose,
            withoutTcfConsentPurpose,
            withoutAcConsentPurpose,
            withoutConsentStatus
        )
    }

    /**
     * "755" gives 755. A missing key, a non-String value, or "abc" gives null, which sends the
     * partner to the AC check instead.
     */
    private fun Partner.getTcfVendorId(): Int? {
        return (this.params["tcf_vendor_id"] as? String)?.toIntOrNull()
    }

    private fun Partner.getAcVendorId(): Int? {
        return (this.params["ac_vendor_id"] as? String)?.toIntOrNull()
    }
}
