/*
 * Gives access to movies, series and episodes. Catalogue rows arrive through REPLACE inserts keyed
 * by id, so a re-sync overwrites matching rows, and the delete queries remove a provider's or a
 * series' rows in one statement. Flow queries re-emit whenever their table changes. search uses
 * the pattern exactly as given, so callers add any % wildcards.
 */
package com.bririro.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.bririro.data.local.entity.EpisodeEntity
import com.bririro.data.local.entity.MovieEntity
import com.bririro.data.local.entity.SeriesEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface MovieDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(movies: List<MovieEntity>)

    /**
     * Gives the same count as observeCountByProvider, read once instead of observed.
     */
    @Query("SELECT COUNT(*) FROM movies WHERE providerId = :providerId")
    suspend fun countByProvider(providerId: Long): Int

    @Query("SELECT COUNT(*) FROM movies WHERE providerId = :providerId")
    fun observeCountByProvider(providerId: Long): Flow<Int>

    /** The newest additions first. */
    @Query("SELECT * FROM movies WHERE providerId = :providerId ORDER BY addedAt DESC, name ASC LIMIT :limit")
    fun getRecent(providerId: Long, limit: Int): Flow<List<MovieEntity>>

    @Query("DELETE FROM movies WHERE providerId = :providerId")
    suspend fun deleteByProvider(providerId: Long)

    // Movies library
    /** The newest additions first, as the library's default order. */
    @Query("SELECT * FROM movies WHERE providerId = :providerId ORDER BY addedAt DESC, name ASC")
    fun getByProvider(providerId: Long): Flow<List<MovieEntity>>

    /**
     * Returns null when no movie has this id.
     */
    @Query("SELECT * FROM movies WHERE id = :id")
    suspend fun getById(id: Long): MovieEntity?

    // Search
    /** Movies whose name matches the LIKE [pattern], by name. */
    @Query("SELECT * FROM movies WHERE providerId = :providerId AND name LIKE :pattern ORDER BY name ASC LIMIT :limit")
    fun search(providerId: Long, pattern: String, limit: Int): Flow<List<MovieEntity>>
}

/**
 * Recent series sort by lastModified, but getByProvider sorts by name, whereas movies use addedAt
 * for both.
 */
@Dao
interface SeriesDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(series: List<SeriesEntity>)

    @Query("SELECT COUNT(*) FROM series WHERE providerId = :providerId")
    suspend fun countByProvider(providerId: Long): Int

    @Query("SELECT COUNT(*) FROM series WHERE providerId = :providerId")
    fun observeCountByProvider(providerId: Long): Flow<Int>

    @Query("SELECT * FROM series WHERE id = :id")
    suspend fun getById(id: Long): SeriesEntity?

    /** The most recently updated first. */
    @Query("SELECT * FROM series WHERE providerId = :providerId ORDER BY lastModified DESC, name ASC LIMIT :limit")
    fun getRecent(providerId: Long, limit: Int): Flow<List<SeriesEntity>>

    /**
     * Deletes only series rows; their episodes stay until EpisodeDao.deleteBySeries removes them,
     * one series at a time.
     */
    @Query("DELETE FROM series WHERE providerId = :providerId")
    suspend fun deleteByProvider(providerId: Long)

    @Query("SELECT * FROM series WHERE providerId = :providerId ORDER BY name ASC")
    fun getByProvider(providerId: Long): Flow<List<SeriesEntity>>

    /**
     * Emits null while the row is absent, and emits again whenever the series table changes.
     */
    @Query("SELECT * FROM series WHERE id = :id")
    fun observeById(id: Long): Flow<SeriesEntity?>

    // Search
    /** Series whose name matches the LIKE [pattern], by name. */
    @Query("SELECT * FROM series WHERE providerId = :providerId AND name LIKE :pattern ORDER BY name ASC LIMIT :limit")
    fun search(providerId: Long, pattern: String, limit: Int): Flow<List<SeriesEntity>>
}

/** The stored episodes of a series, fetched when its detail is opened. */
@Dao
interface EpisodeDao {
    /**
     * Season and episode numbers are integers, so season 1 episode 10 comes after episode 9.
     */
    @Query("SELECT * FROM episodes WHERE seriesId = :seriesId ORDER BY seasonNumber ASC, episodeNumber ASC")
    fun getBySeries(seriesId: Long): Flow<List<EpisodeEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(episodes: List<EpisodeEntity>)

    /**
     * seriesId here is the series row's id, the same value that SeriesDao.getById takes.
     */
    @Query("DELETE FROM episodes WHERE seriesId = :seriesId")
    suspend fun deleteBySeries(seriesId: Long)
}
