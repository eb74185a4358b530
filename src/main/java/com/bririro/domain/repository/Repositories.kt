/*
 * Declares the contracts the domain layer reads and writes through. Guide lookups return Flows
 * that callers collect, while favourite, metadata and channel changes are suspend calls. Sources
 * are told apart by providerId; guide lookups key channels by String guide id, channel calls by
 * Long id.
 */
package com.bririro.domain.repository

import com.bririro.domain.model.Category
import com.bririro.domain.model.Channel
import com.bririro.domain.model.ContentType
import com.bririro.domain.model.Favorite
import com.bririro.domain.model.Program
import com.bririro.domain.model.Result
import com.bririro.domain.model.SyncMetadata
import kotlinx.coroutines.flow.Flow

/** The guide of a source's channels; channel ids here are guide keys (epgChannelId). */
interface EpgRepository {
    /** The program on air and the one after it, re-read every minute. */
    fun getNowAndNext(providerId: Long, channelId: String): Flow<Pair<Program?, Program?>>

    fun getNowPlaying(providerId: Long, channelId: String): Flow<Program?>

    /** One entry per channel id, in the same order; null where nothing is on air. */
    fun getNowPlayingForChannels(providerId: Long, channelIds: List<String>): Flow<List<Program?>>

    /**
     * Same lookup as getNowPlayingForChannels, but the result is keyed by guide channel id instead
     * of by list position.
     */
    fun getNowPlayingByChannel(providerId: Long, channelIds: List<String>): Flow<Map<String, Program?>>

    fun getProgramsForChannel(providerId: Long, channelId: String, startTime: Long, endTime: Long): Flow<List<Program>>

    fun getProgramsByCategory(providerId: Long, categoryId: Long, startTime: Long, endTime: Long): Flow<List<Program>>
}

/** Favourites (groupId null) and the user's own groups. */
interface FavoriteRepository {
    /**
     * Takes several provider ids, so favourites of many sources come back as one list.
     */
    fun getFavorites(providerIds: List<Long>, contentType: ContentType): Flow<List<Favorite>>

    suspend fun addFavorite(providerId: Long, contentId: Long, contentType: ContentType, groupId: Long? = null)

    suspend fun removeFavorite(providerId: Long, contentId: Long, contentType: ContentType, groupId: Long? = null)

    /** The user's groups as virtual categories. */
    fun getGroups(providerIds: List<Long>, contentType: ContentType): Flow<List<Category>>

    /** Moves favourite [contentId] [offset] places in [shownIds] (a library's order): it swaps positions with the favourite there. */
    suspend fun moveFavorite(providerId: Long, contentType: ContentType, shownIds: List<Long>, contentId: Long, offset: Int)
}

/**
 * Per-source record of sync times and counts; getMetadata's null leaves the defaults to the
 * caller.
 */
interface SyncMetadataRepository {
    suspend fun getMetadata(providerId: Long): SyncMetadata?

    suspend fun updateMetadata(metadata: SyncMetadata)
}

/** A source's live channels. */
interface ChannelRepository {
    /**
     * Channels here are Long ids, unlike EpgRepository's String guide keys; resetChannelErrorCount
     * reports its outcome as a Result.
     */
    fun getChannelsByCategory(providerId: Long, categoryId: Long): Flow<List<Channel>>

    /** Clears a channel's failed-play count once it plays. */
    suspend fun resetChannelErrorCount(channelId: Long): Result<Unit>
}
