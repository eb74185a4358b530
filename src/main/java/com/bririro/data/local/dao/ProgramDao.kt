/*
 * Room DAO over the programs guide table, scoped by providerId. Window queries keep a program when
 * it overlaps [startTime, endTime) using endTime > start AND startTime < end. Flow variants
 * re-emit when the table changes, while the Sync variants return one snapshot. Category and search
 * queries join channels on epgChannelId to filter by category, hidden state and stream URL. Writes
 * replace rows on conflict, delete by provider, channel or age, and can reassign every program
 * from one provider to another.
 */
package com.bririro.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.bririro.data.local.entity.ProgramBrowseEntity
import com.bririro.data.local.entity.ProgramEntity

import kotlinx.coroutines.flow.Flow

@Dao
interface ProgramDao {

    /**
     * Overlap test example with a window of 10:00 to 11:00: a program from 9:30 to 10:15 is kept.
     * A program ending exactly at 10:00 is dropped because endTime > start is strict, and so is
     * one starting at 11:00.
     */
    @Query("SELECT * FROM programs WHERE providerId = :providerId AND channelId = :channelId AND endTime > :startTime AND startTime < :endTime ORDER BY startTime ASC")
    fun getForChannel(providerId: Long, channelId: String, startTime: Long, endTime: Long): Flow<List<ProgramBrowseEntity>>

    /**
     * Rows are sorted by channelId and then startTime, so each channel's programs are contiguous
     * and in time order.
     */
    @Query("SELECT * FROM programs WHERE providerId = :providerId AND channelId IN (:channelIds) AND endTime > :startTime AND startTime < :endTime ORDER BY channelId ASC, startTime ASC")
    fun getForChannels(providerId: Long, channelIds: List<String>, startTime: Long, endTime: Long): Flow<List<ProgramBrowseEntity>>

    @Query("SELECT * FROM programs WHERE providerId = :providerId AND channelId IN (:channelIds) AND endTime > :startTime AND startTime < :endTime ORDER BY channelId ASC, startTime ASC")
    suspend fun getForChannelsSync(providerId: Long, channelIds: List<String>, startTime: Long, endTime: Long): List<ProgramBrowseEntity>

    /**
     * Programs link to channels through the channel's epgChannelId under the same providerId. If
     * several visible channels in the category share one epgChannelId, each of their programs
     * appears once per channel.
     */
    @Query(
        """
        SELECT p.* FROM programs p
        INNER JOIN channels c ON c.epgChannelId = p.channelId AND c.providerId = p.providerId
        WHERE p.providerId = :providerId
        AND c.categoryId = :categoryId
        AND c.isHidden = 0
        AND p.endTime > :startTime AND p.startTime < :endTime
        ORDER BY p.channelId ASC, p.startTime ASC
        """
    )
    fun getForCategory(providerId: Long, categoryId: Long, startTime: Long, endTime: Long): Flow<List<ProgramBrowseEntity>>

    /**
     * A null categoryId disables the category filter. queryPattern is passed to LIKE as given, so
     * the caller supplies wildcards, for example "%news%". SQLite LIKE ignores ASCII case.
     * Channels with an empty streamUrl are excluded. Results are ordered by start time across all
     * channels before the limit applies.
     */
    @Query(
        """
        SELECT p.* FROM programs p
        INNER JOIN channels c ON c.epgChannelId = p.channelId AND c.providerId = p.providerId
        WHERE p.providerId = :providerId
          AND c.isHidden = 0
          AND (:categoryId IS NULL OR c.categoryId = :categoryId)
          AND (p.title LIKE :queryPattern OR p.description LIKE :queryPattern)
          AND p.endTime > :startTime AND p.startTime < :endTime
          AND c.streamUrl != ''
        ORDER BY p.startTime ASC
        LIMIT :limit
        """
    )
    fun searchPrograms(
        providerId: Long,
        queryPattern: String,
        startTime: Long,
        endTime: Long,
        categoryId: Long?,
        limit: Int
    ): Flow<List<ProgramBrowseEntity>>

    /**
     * The start is inclusive and the end exclusive. At now = 10:00, a 10:00 to 11:00 program is
     * playing, but at 11:00 it is not. With no ORDER BY, overlapping entries leave the choice of
     * row to SQLite.
     */
    @Query("SELECT * FROM programs WHERE providerId = :providerId AND channelId = :channelId AND startTime <= :now AND endTime > :now LIMIT 1")
    fun getNowPlaying(providerId: Long, channelId: String, now: Long): Flow<ProgramBrowseEntity?>

    @Query("SELECT * FROM programs WHERE providerId = :providerId AND channelId IN (:channelIds) AND startTime <= :now AND endTime > :now ORDER BY channelId ASC")
    fun getNowPlayingForChannels(providerId: Long, channelIds: List<String>, now: Long): Flow<List<ProgramBrowseEntity>>

    @Query("SELECT * FROM programs WHERE providerId = :providerId AND channelId IN (:channelIds) AND startTime <= :now AND endTime > :now ORDER BY channelId ASC")
    suspend fun getNowPlayingForChannelsSync(providerId: Long, channelIds: List<String>, now: Long): List<ProgramBrowseEntity>

    /**
     * Returns which of the given channels have at least one program at any time, one entry per
     * channel.
     */
    @Query("SELECT DISTINCT channelId FROM programs WHERE providerId = :providerId AND channelId IN (:channelIds)")
    suspend fun getChannelIdsWithPrograms(providerId: Long, channelIds: List<String>): List<String>

    @Query("SELECT COUNT(*) FROM programs WHERE providerId = :providerId")
    suspend fun countByProvider(providerId: Long): Int

    /**
     * Emits the current count and again whenever the programs table changes.
     */
    @Query("SELECT COUNT(*) FROM programs WHERE providerId = :providerId")
    fun observeCountByProvider(providerId: Long): Flow<Int>

    /**
     * On a key conflict, the existing row is removed and the new one inserted.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(programs: List<ProgramEntity>)

    @Query("DELETE FROM programs WHERE providerId = :providerId")
    suspend fun deleteByProvider(providerId: Long)

    /**
     * Reassigns every program row of the source provider to the target provider in one statement.
     */
    @Query("UPDATE programs SET providerId = :targetProviderId WHERE providerId = :sourceProviderId")
    suspend fun moveToProvider(sourceProviderId: Long, targetProviderId: Long)

    /**
     * Not scoped to a provider. A program ending exactly at beforeTime is kept because the
     * comparison is strict. Returns the number of rows deleted.
     */
    @Query("DELETE FROM programs WHERE endTime < :beforeTime")
    suspend fun deleteOld(beforeTime: Long): Int

    /**
     * Removes all of the channel's programs regardless of time.
     */
    @Query("DELETE FROM programs WHERE providerId = :providerId AND channelId = :channelId")
    suspend fun deleteForChannel(providerId: Long, channelId: String)
}
