/*
 * Plain data holder whose fields carry Room column names, so query rows can map into it. It has no
 * table of its own.
 */
package com.drabenex.xmediator.core.infrastructure.room

import androidx.room.ColumnInfo

data class WaterfallNetwork(
    @ColumnInfo(name = "ecpm")
    val ecpm: Float,
    @ColumnInfo(name = "network")
    val network: String,
    @ColumnInfo(name = "session_counter")
    val sessionCounter: Long,
    @ColumnInfo
    val timestamp: Long,
)
