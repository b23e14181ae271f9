package com.drabenex.xmediator.core.domain.initialization.entities

/**
 * A network enabled for the app: classname names the adapter that is loaded by reflection, and
 * earlyInit partners are initialized right after the SDK starts.
 */
data class Partner(
    val id: String,
    val name: String,
    val classname: String,
    val mode: PartnerMode,
    val earlyInit: Boolean,
    val params: Map<String, Any?>,
    val bidSlots: List<BidSlot> = emptyList(),
)
