/*
 * Room entity for the waterfall_results table. Each row holds the ad unit, ad type, network,
 * session counter, ecpm, latency and a timestamp.
 */
package com.drabenex.xmediator.core.infrastructure.room

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(
    tableName = "waterfall_results"
)
/**
 * The id defaults to 0, so Room generates the key. The network, ecpm, session_counter and
 * timestamp columns share names with WaterfallNetwork.
 */
data class WaterfallResultEntity(

    @PrimaryKey(autoGenerate = true)
    @ColumnInfo
    val id: Long = 0,

    @ColumnInfo(name = "ad_unit")
    val placementId: String,

    @ColumnInfo(name = "ad_type")
    val adType: String,

    @ColumnInfo(name = "network")
    val network: String,

    @ColumnInfo(name = "session_counter")
    val sessionCounter: Long,

    @ColumnInfo
    val ecpm: Float,

    @ColumnInfo
    val latency: Long,

    @ColumnInfo
    val timestamp: Long

)
