package com.bririro.data.mapper

import com.bririro.data.local.entity.FavoriteEntity
import com.bririro.data.local.entity.FavoriteGroupEntity
import com.bririro.data.local.entity.ProgramBrowseEntity
import com.bririro.data.local.entity.ProviderEntity
import com.bririro.data.local.entity.SyncMetadataEntity
import com.bririro.domain.model.Category
import com.bririro.domain.model.Favorite
import com.bririro.domain.model.Program
import com.bririro.domain.model.Provider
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
