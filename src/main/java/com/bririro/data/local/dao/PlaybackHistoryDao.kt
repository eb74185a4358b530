/*
 * Room DAO for playback_history rows, where contentId, contentType and providerId together
 * identify a row for get and delete. List reads come in two shapes. The Flow queries return
 * PlaybackHistoryLiteEntity projections newest first and re-emit when the table changes. The
 * suspend queries return full PlaybackHistoryEntity rows once. Writes replace conflicting rows,
 * and deletes work by content triple, by provider, by provider and type, or on the whole table.
 */
package com.bririro.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.bririro.data.local.entity.PlaybackHistoryEntity
import com.bririro.data.local.entity.PlaybackHistoryLiteEntity

import kotlinx.coroutines.flow.Flow

@Dao
interface PlaybackHistoryDao {

    /**
     * Returns null when no row has this exact contentId, contentType and providerId.
     */
    @Query("SELECT * FROM playback_history WHERE contentId = :contentId AND contentType = :contentType AND providerId = :providerId")
    suspend fun get(contentId: Long, contentType: String, providerId: Long): PlaybackHistoryEntity?

    @Query("SELECT id, contentId, contentType, providerId, streamKind, title, posterUrl, resumePositionMs, totalDurationMs, lastWatchedAt, watchCount, seriesId, seasonNumber, episodeNumber, episodeTitle FROM playback_history WHERE providerId = :providerId ORDER BY lastWatchedAt DESC")
    fun getByProvider(providerId: Long): Flow<List<PlaybackHistoryLiteEntity>>

    /**
     * This column list is repeated in the three queries around it and must match the fields of
     * PlaybackHistoryLiteEntity. A new lite field has to be added to all four SELECTs. The limit
     * defaults to 100 rows, newest lastWatchedAt first.
     */
    @Query("SELECT id, contentId, contentType, providerId, streamKind, title, posterUrl, resumePositionMs, totalDurationMs, lastWatchedAt, watchCount, seriesId, seasonNumber, episodeNumber, episodeTitle FROM playback_history ORDER BY lastWatchedAt DESC LIMIT :limit")
    fun getRecentlyWatched(limit: Int = 100): Flow<List<PlaybackHistoryLiteEntity>>

    @Query("SELECT id, contentId, contentType, providerId, streamKind, title, posterUrl, resumePositionMs, totalDurationMs, lastWatchedAt, watchCount, seriesId, seasonNumber, episodeNumber, episodeTitle FROM playback_history WHERE providerId = :providerId ORDER BY lastWatchedAt DESC LIMIT :limit")
    fun getRecentlyWatchedByProvider(providerId: Long, limit: Int = 100): Flow<List<PlaybackHistoryLiteEntity>>

    /**
     * Room expands the set into one placeholder per element. An empty set yields IN (), which
     * SQLite treats as matching nothing, so the Flow emits an empty list.
     */
    @Query("SELECT id, contentId, contentType, providerId, streamKind, title, posterUrl, resumePositionMs, totalDurationMs, lastWatchedAt, watchCount, seriesId, seasonNumber, episodeNumber, episodeTitle FROM playback_history WHERE providerId IN (:providerIds) ORDER BY lastWatchedAt DESC LIMIT :limit")
    fun getRecentlyWatchedByProviders(providerIds: Set<Long>, limit: Int = 100): Flow<List<PlaybackHistoryLiteEntity>>

    /**
     * Loads every full row with no limit, newest first.
     */
    @Query("SELECT * FROM playback_history ORDER BY lastWatchedAt DESC")
    suspend fun getAllSync(): List<PlaybackHistoryEntity>

    /**
     * Rows whose episodeTitle is NULL or an empty string are skipped. The result is therefore the
     * newest row at these provider, series, season and episode coordinates that carries a title,
     * or null if there is none.
     */
    @Query(
        """
        SELECT * FROM playback_history
        WHERE providerId = :providerId
        AND seriesId = :seriesId
        AND seasonNumber = :seasonNumber
        AND episodeNumber = :episodeNumber
        AND episodeTitle IS NOT NULL
        AND episodeTitle != ''
        ORDER BY lastWatchedAt DESC
        LIMIT 1
        """,
    )
    suspend fun getLatestEpisodeHistoryByCoordinates(
        providerId: Long,
        seriesId: Long,
        seasonNumber: Int,
        episodeNumber: Int,
    ): PlaybackHistoryEntity?

    @Query(
        """
        SELECT * FROM playback_history
        WHERE providerId != :providerId
        AND contentId = :seriesId
        AND contentType = 'SERIES'
        ORDER BY lastWatchedAt DESC
        LIMIT 1
        """,
    )
    /**
     * Matches rows from every provider except the given one whose contentId equals seriesId and
     * whose type is 'SERIES'. This returns the newest history recorded elsewhere under the same
     * id. Note that the parameter order is seriesId first, then providerId.
     */
    suspend fun getLatestSeriesHistoryBySharedTmdb(
        seriesId: Long,
        providerId: Long,
    ): PlaybackHistoryEntity?

    @Query(
        """
        SELECT * FROM playback_history
        WHERE providerId != :providerId
        AND contentId = :contentId
        AND contentType = 'MOVIE'
        ORDER BY lastWatchedAt DESC
        LIMIT 1
        """,
    )
    /**
     * Same lookup as the series one above, restricted to contentType 'MOVIE'.
     */
    suspend fun getLatestMovieHistoryBySharedTmdb(
        contentId: Long,
        providerId: Long,
    ): PlaybackHistoryEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOrUpdate(history: PlaybackHistoryEntity)

    /**
     * Uses the same three-column key as get, so it removes exactly the rows get would return.
     */
    @Query("DELETE FROM playback_history WHERE contentId = :contentId AND contentType = :contentType AND providerId = :providerId")
    suspend fun delete(contentId: Long, contentType: String, providerId: Long)

    @Query("DELETE FROM playback_history")
    suspend fun deleteAll()

    @Query("DELETE FROM playback_history WHERE providerId = :providerId")
    suspend fun deleteByProvider(providerId: Long)

    /**
     * contentType is compared literally, using the same strings as the queries above, such as
     * 'SERIES' or 'MOVIE'.
     */
    @Query("DELETE FROM playback_history WHERE providerId = :providerId AND contentType = :contentType")
    suspend fun deleteByProviderAndType(providerId: Long, contentType: String)

}
