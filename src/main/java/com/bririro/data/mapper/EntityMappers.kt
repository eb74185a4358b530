/*
 * Converts Room rows to domain models field by field, and converts SyncMetadata in both
 * directions. Most fields pass through unchanged. The exceptions: a provider's nullable username
 * and MAC address become empty strings, favorite groups become virtual categories with negated
 * ids, history content types are parsed into ContentType, and a channel's favorite flag comes from
 * the caller.
 */
package com.bririro.data.mapper

import com.bririro.data.local.entity.CategoryEntity
import com.bririro.data.local.entity.ChannelEntity
import com.bririro.data.local.entity.EpisodeEntity
import com.bririro.data.local.entity.FavoriteEntity
import com.bririro.data.local.entity.FavoriteGroupEntity
import com.bririro.data.local.entity.MovieEntity
import com.bririro.data.local.entity.PlaybackHistoryLiteEntity
import com.bririro.data.local.entity.ProgramBrowseEntity
import com.bririro.data.local.entity.ProviderEntity
import com.bririro.data.local.entity.SeriesEntity
import com.bririro.data.local.entity.SyncMetadataEntity
import com.bririro.domain.model.Category
import com.bririro.domain.model.Channel
import com.bririro.domain.model.ContentType
import com.bririro.domain.model.Episode
import com.bririro.domain.model.Favorite
import com.bririro.domain.model.Movie
import com.bririro.domain.model.PlaybackHistory
import com.bririro.domain.model.Program
import com.bririro.domain.model.Provider
import com.bririro.domain.model.Series
import com.bririro.domain.model.SyncMetadata

fun ProgramBrowseEntity.toDomain(): Program = Program(
    id = id,
    providerId = providerId,
    channelId = channelId,
    title = title,
    description = description,
    startTime = startTime,
    endTime = endTime
)

/**
 * A null username or MAC address becomes an empty string, so domain code sees blank rather than
 * null.
 */
fun ProviderEntity.toDomain(): Provider = Provider(
    id = id,
    name = name,
    type = type,
    serverUrl = serverUrl,
    username = username.orEmpty(),
    password = password,
    m3uUrl = m3uUrl,
    stalkerMacAddress = stalkerMacAddress.orEmpty(),
    epgUrl = epgUrl,
    maxConnections = maxConnections,
    isActive = isActive,
    status = status,
    lastSyncedAt = lastSyncedAt,
    epgSyncMode = epgSyncMode,
    xtreamLiveSyncMode = xtreamLiveSyncMode
)

fun CategoryEntity.toDomain(): Category = Category(
    id = id,
    name = name,
    type = type,
    isAdult = isAdult,
    isUserProtected = isUserProtected
)

fun FavoriteEntity.toDomain(): Favorite = Favorite(
    id = id,
    providerId = providerId,
    contentId = contentId,
    contentType = contentType,
    position = position,
    groupId = groupId,
    addedAt = addedAt
)

/** A user group shows as a virtual category whose id is the group's id negated. */
fun FavoriteGroupEntity.toCategory(): Category = Category(
    id = -id,
    name = name,
    type = contentType,
    isUserProtected = isUserProtected,
    isVirtual = true
)

fun SyncMetadataEntity.toDomain(): SyncMetadata = SyncMetadata(
    providerId = providerId,
    lastLiveSync = lastLiveSync,
    lastMovieSync = lastMovieSync,
    lastSeriesSync = lastSeriesSync,
    lastEpgSync = lastEpgSync,
    liveCount = liveCount,
    movieCount = movieCount,
    seriesCount = seriesCount,
    epgCount = epgCount
)

fun SyncMetadata.toEntity(): SyncMetadataEntity = SyncMetadataEntity(
    providerId = providerId,
    lastLiveSync = lastLiveSync,
    lastMovieSync = lastMovieSync,
    lastSeriesSync = lastSeriesSync,
    lastEpgSync = lastEpgSync,
    liveCount = liveCount,
    movieCount = movieCount,
    seriesCount = seriesCount,
    epgCount = epgCount
)

/**
 * isFavorite is not read from the channel row. Callers that know the favorites pass it; all others
 * get false.
 */
fun ChannelEntity.toDomain(isFavorite: Boolean = false): Channel = Channel(
    id = id,
    providerId = providerId,
    name = name,
    streamUrl = streamUrl,
    logoUrl = logoUrl,
    categoryId = categoryId,
    number = number,
    epgChannelId = epgChannelId,
    streamId = streamId,
    catchUpSupported = catchUpSupported,
    catchUpDays = catchUpDays,
    isFavorite = isFavorite,
    isAdult = isAdult,
    errorCount = errorCount
)

fun MovieEntity.toDomain(): Movie = Movie(
    id = id,
    providerId = providerId,
    name = name,
    streamUrl = streamUrl,
    streamId = streamId,
    posterUrl = posterUrl,
    categoryId = categoryId,
    rating = rating,
    year = year,
    releaseDate = releaseDate,
    genre = genre,
    plot = plot,
    isAdult = isAdult
)

fun SeriesEntity.toDomain(): Series = Series(
    id = id,
    providerId = providerId,
    name = name,
    seriesId = seriesId,
    posterUrl = posterUrl,
    categoryId = categoryId,
    rating = rating,
    releaseDate = releaseDate,
    genre = genre,
    plot = plot,
    lastModified = lastModified,
    isAdult = isAdult
)

fun EpisodeEntity.toDomain(): Episode = Episode(
    id = id,
    seriesId = seriesId,
    providerId = providerId,
    seasonNumber = seasonNumber,
    episodeNumber = episodeNumber,
    title = title,
    plot = plot,
    streamUrl = streamUrl,
    coverUrl = coverUrl,
    duration = duration,
    releaseDate = releaseDate
)

/**
 * valueOf needs contentType to be exactly an enum name and throws IllegalArgumentException on any
 * other string. There is no streamUrl because the lite projection does not carry it.
 */
fun PlaybackHistoryLiteEntity.toDomain(): PlaybackHistory = PlaybackHistory(
    id = id,
    contentId = contentId,
    contentType = ContentType.valueOf(contentType),
    providerId = providerId,
    title = title,
    streamKind = streamKind,
    posterUrl = posterUrl,
    resumePositionMs = resumePositionMs,
    totalDurationMs = totalDurationMs,
    lastWatchedAt = lastWatchedAt,
    watchCount = watchCount,
    seriesId = seriesId,
    seasonNumber = seasonNumber,
    episodeNumber = episodeNumber,
    episodeTitle = episodeTitle
)
