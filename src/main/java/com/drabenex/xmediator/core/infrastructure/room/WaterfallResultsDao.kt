/*
 * Room DAO for the waterfall_results table, with one pruning query on impression_details. Rows are
 * written one at a time by addResult and read back by ad unit (ad_unit), session number
 * (session_counter) and timestamp. Session queries work relative to a caller-supplied current
 * session: they count it, look back from it, or read results inside it. The list queries return
 * WaterfallNetwork rows, and every list except getLastResults is ordered oldest first.
 */
package com.drabenex.xmediator.core.infrastructure.room

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface WaterfallResultsDao {

    @Insert
    suspend fun addResult(waterfallResultEntity: WaterfallResultEntity)

    /**
     * A row survives only if it is among the newest rowsLimit rows and its timestamp is at or
     * after epochLimit. For example, with 3500 rows all inside the window and a limit of 3000, the
     * 500 oldest are deleted.
     */
    @Query(
        "delete from waterfall_results " +
            "where id NOT IN (" +
            "select id from waterfall_results " +
            "where timestamp >= :epochLimit order by timestamp desc limit :rowsLimit)"
    )
    /**
     * epochLimit has no default while rowsLimit does, so callers that rely on the 3000 default
     * must pass epochLimit by name.
     */
    suspend fun deleteOutdatedResults(rowsLimit: Int = 3000, epochLimit: Long)

    /**
     * Applies the same keep-newest-within-window rule as the query above, but to the
     * impression_details table.
     */
    @Query(
        "delete from  impression_details " +
            "where id NOT IN (" +
            "select id from impression_details " +
            "where timestamp >= :epochLimit order by timestamp desc limit :rowsLimit)"
    )
    suspend fun deleteOutdatedImpression(rowsLimit: Int = 3000, epochLimit: Long)

    /**
     * Counts the waterfall results recorded for one ad unit in the given session.
     */
    @Query("select count(*) from waterfall_results where session_counter = :currentSession and ad_unit = :placementId")
    suspend fun getLifecycleCount(currentSession: Long, placementId: String): Long

    /**
     * Reads the session number of the most recent row, or null when the table is empty.
     */
    @Query("select session_counter from waterfall_results order by timestamp desc limit 1")
    suspend fun getLastSessionCount(): Long?

    @Query("select distinct ad_unit from waterfall_results")
    suspend fun getPlacementIds(): List<String>

    /**
     * Reads the session just before currentSession (session 4 when passed 5) and returns its
     * earliest timestamp for that ad unit.
     */
    @Query("select timestamp from waterfall_results where session_counter = (:currentSession - 1) and ad_unit = :placementId order by timestamp asc limit 1")
    suspend fun getTimestampFirstCallFromPreviousSession(
        currentSession: Long,
        placementId: String
    ): Long


    @Query("select ecpm from waterfall_results where ad_unit = :placementId and timestamp >= :epochLimit order by timestamp asc")
    suspend fun getEcpmsById(placementId: String, epochLimit: Long): List<Float>


    /**
     * Reads a window that ends before the current session. For example, currentSession 5 with
     * maxSessions 3 covers sessions 2, 3 and 4.
     */
    @Query("select ecpm, network, session_counter, timestamp from waterfall_results where ad_unit = :placementId and session_counter >= (:currentSession - :maxSessions) and session_counter < :currentSession order by timestamp asc")
    suspend fun getResultsPreviousSessions(
        placementId: String,
        currentSession: Long,
        maxSessions: Int = 3
    ): List<WaterfallNetwork>

    /**
     * Returns the first maxResults results of the current session, oldest first, not the latest
     * ones.
     */
    @Query("select ecpm, network, session_counter, timestamp from waterfall_results where ad_unit = :placementId and session_counter = :currentSession order by timestamp asc limit :maxResults")
    suspend fun getResultsCurrentSessions(
        placementId: String,
        currentSession: Long,
        maxResults: Int = 3
    ): List<WaterfallNetwork>

    /**
     * Ordered newest first, unlike the other result lists.
     */
    @Query("select ecpm, network, session_counter, timestamp from waterfall_results where ad_unit = :placementId order by timestamp desc limit :maxResults")
    suspend fun getLastResults(
        placementId: String,
        maxResults: Int = 3
    ): List<WaterfallNetwork>


    /**
     * Returns null when the ad unit has no rows.
     */
    @Query("select timestamp from waterfall_results where ad_unit = :placementId order by timestamp desc limit 1")
    suspend fun getTimestampLastCall(placementId: String): Long?

}
