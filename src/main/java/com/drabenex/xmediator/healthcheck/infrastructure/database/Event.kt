/*
 * Room entity for one row of the events table.
 */
package com.drabenex.xmediator.healthcheck.infrastructure.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "events")
class Event(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo val id: Long = 0L,
    @ColumnInfo val type: Int,
    @ColumnInfo(name = "extra_data") val extraData: String?,
    @ColumnInfo val timestamp: Long
)
