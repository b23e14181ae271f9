/*
 * Room entity for the impression_details table. Each row records the ad unit, ad type, session
 * counter, time to show and a timestamp.
 */
package com.drabenex.xmediator.core.infrastructure.room

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(
    tableName = "impression_details"
)
/**
 * The id defaults to 0, so Room generates the key on insert.
 */
internal data class ImpressionDetailsEntity(

    @PrimaryKey(autoGenerate = true)
    @ColumnInfo
    val id: Long = 0,

    @ColumnInfo(name = "ad_unit")
    val placementId: String,

    @ColumnInfo(name = "session_counter")
    val sessionCounter: Long,

    @ColumnInfo(name = "time_to_show")
    val timeToShow: Long,

    @ColumnInfo(name = "ad_type")
    val type: String,

    @ColumnInfo
    val timestamp: Long,

    )
