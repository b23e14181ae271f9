/*
 * Wraps per-network initialization results in an array; data classes compare arrays by reference,
 * hence the overrides below.
 */
package com.drabenex.android.xmediator.unityproxy.dto

import java.util.Arrays

data class MediationResultDto(
    val networks: Array<NetworkInitResultDto>
) {
    // Arrays are compared by content, not by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MediationResultDto

        if (!Arrays.equals(networks, other.networks)) return false

        return true
    }

    override fun hashCode(): Int {
        // Content-based hashing keeps hashCode consistent with the content-based equals.
        return Arrays.hashCode(networks)
    }
}
