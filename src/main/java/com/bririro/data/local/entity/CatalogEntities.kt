/*
 * Room entities for a source's catalogue and the user's own lists. Catalogue rows carry primary
 * keys supplied by the caller, plus a providerId, so the DAOs scope every query to a provider and
 * REPLACE inserts overwrite rows by id. Favourites and groups get generated ids instead. Column
 * names differ by table: categories uses explicit snake_case names such as provider_id, while the
 * other tables use property names such as providerId, and each query must match its table.
 * Onboarding and sync metadata rows are keyed by providerId alone, so each source has one of each.
 */
package com.bririro.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.bririro.domain.model.ContentType

/** A source's category of live channels, movies or series; [categoryId] is the source's own id. */
@Entity(tableName = "categories", indices = [Index("provider_id", "type")])
data class CategoryEntity(
    @PrimaryKey @ColumnInfo(name = "id") val id: Long,
    @ColumnInfo(name = "provider_id") val providerId: Long,
    @ColumnInfo(name = "category_id") val categoryId: Long,
    @ColumnInfo(name = "name") val name: String,
    @ColumnInfo(name = "type") val type: ContentType,
    @ColumnInfo(name = "is_adult") val isAdult: Boolean = false,
    @ColumnInfo(name = "is_user_protected") val isUserProtected: Boolean = false,
    @ColumnInfo(name = "position") val position: Int = 0
)

/** A live channel; ProgramDao joins it on epgChannelId within the same provider. */
@Entity(tableName = "channels", indices = [Index("providerId", "categoryId"), Index("providerId", "epgChannelId")])
data class ChannelEntity(
    @PrimaryKey val id: Long,
    val providerId: Long,
    val streamId: Long = 0L,
    val name: String,
    val streamUrl: String,
    val logoUrl: String? = null,
    val categoryId: Long? = null,
    val number: Int = 0,
    val epgChannelId: String? = null,
    val catchUpSupported: Boolean = false,
    val catchUpDays: Int = 0,
    val isAdult: Boolean = false,
    val isHidden: Boolean = false,
    val errorCount: Int = 0
)

/**
 * Indexed on (providerId, categoryId) for per-category lookups; addedAt defaults to 0, so a movie
 * with no added time sorts last in the newest-first queries.
 */
@Entity(tableName = "movies", indices = [Index("providerId", "categoryId")])
data class MovieEntity(
    @PrimaryKey val id: Long,
    val providerId: Long,
    val streamId: Long = 0L,
    val name: String,
    val streamUrl: String,
    val posterUrl: String? = null,
    val categoryId: Long? = null,
    val rating: Float? = null,
    val year: String? = null,
    val releaseDate: String? = null,
    val genre: String? = null,
    val plot: String? = null,
    val isAdult: Boolean = false,
    val addedAt: Long = 0L
)

/**
 * EpisodeEntity.seriesId and SeriesDao.getById use id, not the seriesId column; a lastModified of
 * 0 sorts a series last in getRecent.
 */
@Entity(tableName = "series", indices = [Index("providerId", "categoryId")])
data class SeriesEntity(
    @PrimaryKey val id: Long,
    val providerId: Long,
    val seriesId: Long = 0L,
    val name: String,
    val posterUrl: String? = null,
    val categoryId: Long? = null,
    val rating: Float? = null,
    val releaseDate: String? = null,
    val genre: String? = null,
    val plot: String? = null,
    val isAdult: Boolean = false,
    val lastModified: Long = 0L
)

/** One episode of a series; [seriesId] is the series row's id. */
@Entity(tableName = "episodes", indices = [Index("seriesId")])
data class EpisodeEntity(
    @PrimaryKey val id: Long,
    val providerId: Long,
    val seriesId: Long,
    val seasonNumber: Int,
    val episodeNumber: Int,
    val title: String,
    val plot: String = "",
    val streamUrl: String,
    val coverUrl: String? = null,
    val duration: String? = null,
    val releaseDate: String? = null
)

/** A favourite ([groupId] null) or a member of a user group ([groupId] = the group's id). */
@Entity(
    tableName = "favorites",
    indices = [Index(value = ["providerId", "contentType", "contentId", "groupId"], unique = true)]
)
/**
 * An id of 0 lets Room generate the key. groupId is part of the unique index, so one item can be
 * in several groups at once. position sets the order within a list, and new rows take it from
 * FavoriteDao.nextPosition.
 */
data class FavoriteEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val providerId: Long,
    val contentId: Long,
    val contentType: ContentType,
    val position: Int = 0,
    val groupId: Long? = null,
    val addedAt: Long = 0L
)

/** A user's own group of channels, movies or series, shown as a virtual category. */
@Entity(tableName = "favorite_groups")
data class FavoriteGroupEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val providerId: Long,
    val name: String,
    val contentType: ContentType,
    val position: Int = 0,
    @ColumnInfo(defaultValue = "0") val isUserProtected: Boolean = false
)

/** An Xtream source whose first live catalogue is still being fetched ([completedAt] null). */
@Entity(tableName = "xtream_live_onboarding")
data class XtreamLiveOnboardingEntity(
    @PrimaryKey val providerId: Long,
    val startedAt: Long,
    val completedAt: Long? = null
)

/** When each part of a source's catalogue was last synced, and how many items it holds. */
@Entity(tableName = "sync_metadata")
data class SyncMetadataEntity(
    @PrimaryKey val providerId: Long,
    val lastLiveSync: Long = 0L,
    val lastMovieSync: Long = 0L,
    val lastSeriesSync: Long = 0L,
    val lastEpgSync: Long = 0L,
    val liveCount: Int = 0,
    val movieCount: Int = 0,
    val seriesCount: Int = 0,
    val epgCount: Int = 0
)
