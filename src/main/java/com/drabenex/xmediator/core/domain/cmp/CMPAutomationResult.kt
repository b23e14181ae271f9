/*
 * Result of the automated consent flow, with the CMP's name and version and whether ads may be
 * requested, when known.
 */
package com.drabenex.xmediator.core.domain.cmp

data class CMPAutomationResult(
    val statusCode: StatusCode,
    val cmpName: String? = null,
    val cmpVersion: String? = null,
    val canRequestAds: Boolean? = null,
) {
    enum class StatusCode {
        InvalidClassname,
        ConsentAlreadyGathered,
        RequirementsUpdateFailed,
        ConsentGathered,
        ConsentGatheringFailed,
    }
}
