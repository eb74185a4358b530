/*
 * Pulls each source's catalogue and guide from its server or playlist into Room and reports
 * progress as a per-source SyncState. syncCatalog and syncGuide go through runSync, which sets
 * Syncing, runs the type-specific loader and ends in Success, Partial or Error. Loaders hash row
 * ids from the source id, a kind tag and the remote id, then hand the rows to storeChannels,
 * storeMovies, storeSeries or storeGuide. Each of these replaces the source's rows in one
 * transaction and updates SyncMetadata. Live channels must load for a sync to succeed; movies,
 * series and guides run through runPart, which turns their failures into warnings.
 */
package com.bririro.data.sync

import android.content.Context
import androidx.room.withTransaction
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.bririro.data.local.AppDatabase
import com.bririro.data.local.dao.ChannelDao
import com.bririro.data.local.entity.CategoryEntity
import com.bririro.data.local.entity.ChannelEntity
import com.bririro.data.local.entity.EpisodeEntity
import com.bririro.data.local.entity.MovieEntity
import com.bririro.data.local.entity.ProgramEntity
import com.bririro.data.local.entity.ProviderEntity
import com.bririro.data.local.entity.SeriesEntity
import com.bririro.data.remote.m3u.M3uParser
import com.bririro.data.remote.m3u.PlaylistFetcher
import com.bririro.data.remote.stalker.StalkerClient
import com.bririro.data.remote.xmltv.XmltvParser
import com.bririro.data.remote.xmltv.XmltvProgramme
import com.bririro.data.remote.xtream.XtreamCategory
import com.bririro.data.remote.xtream.XtreamClient
import com.bririro.data.remote.xtream.XtreamCredentials
import com.bririro.data.remote.xtream.XtreamResponseTooLargeException
import com.bririro.data.repository.EpgSourceRepository
import com.bririro.data.security.CredentialCipher
import com.bririro.domain.model.ContentType
import com.bririro.domain.model.ProviderEpgSyncMode
import com.bririro.domain.model.ProviderType
import com.bririro.domain.model.ProviderXtreamLiveSyncMode
import com.bririro.domain.model.Result
import com.bririro.domain.model.SyncMetadata
import com.bririro.domain.model.SyncState
import com.bririro.domain.repository.SyncMetadataRepository
import java.io.InputStream
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Loads a source's catalogue (categories, channels, movies, series) and guide into the database,
 * replacing what the source had, and keeps each source's [SyncState].
 */
class SyncManager(
    private val context: Context,
    private val database: AppDatabase,
    internal val xtreamClient: XtreamClient,
    private val stalkerClient: StalkerClient,
    private val playlistFetcher: PlaylistFetcher,
    private val credentialCipher: CredentialCipher,
    private val syncMetadataRepository: SyncMetadataRepository
) {
    /** The external XMLTV guides assigned to a source, refreshed with its guide. */
    val epgSourceRepository = EpgSourceRepository(database, playlistFetcher)
    /**
     * Holds one entry per source that has synced in this process. Entries are replaced, never
     * removed, and the map lives only in memory.
     */
    private val _syncStates = MutableStateFlow<Map<Long, SyncState>>(emptyMap())
    val syncStates: StateFlow<Map<Long, SyncState>> = _syncStates.asStateFlow()

    /**
     * Idle covers any source with no entry yet, e.g. one not synced since the process started.
     */
    fun currentSyncState(providerId: Long): SyncState = _syncStates.value[providerId] ?: SyncState.Idle

    /** Runs the source's sync in the background ([ProviderSyncWorker]); a running one is replaced. */
    fun requestSync(providerId: Long) {
        val request = OneTimeWorkRequestBuilder<ProviderSyncWorker>()
            .setInputData(workDataOf(ProviderSyncWorker.KEY_PROVIDER_ID to providerId))
            .build()
        // The work name is unique per source, so REPLACE cancels a pending or running sync of the
        // same source, while different sources run independently.
        WorkManager.getInstance(context).enqueueUniqueWork("provider-sync-$providerId", ExistingWorkPolicy.REPLACE, request)
    }

    /**
     * Syncs the catalogue, and the guide too when the source loads it up front. Succeeds once the
     * live catalogue is stored; parts that failed after it leave the state [SyncState.Partial].
     */
    suspend fun syncCatalog(provider: ProviderEntity): Result<Unit> = runSync(provider) {
        // The live part runs inside these loaders without runPart, so its failure escapes to
        // runSync and the whole sync ends in Error.
        val warnings = when (provider.type) {
            ProviderType.XTREAM_CODES -> syncXtream(provider)
            ProviderType.M3U -> syncM3u(provider)
            ProviderType.STALKER_PORTAL -> syncStalker(provider)
        }
        // With UPFRONT, the guide loads after the catalogue within the same Syncing span, and its
        // failures only add warnings.
        if (provider.epgSyncMode == ProviderEpgSyncMode.UPFRONT) warnings + guideWarnings(provider) else warnings
    }

    /** Loads the guide of a source whose guide is loaded after its catalogue. */
    suspend fun syncGuide(provider: ProviderEntity): Result<Unit> =
        if (provider.epgSyncMode != ProviderEpgSyncMode.BACKGROUND) Result.Success(Unit)
        else runSync(provider) { guideWarnings(provider) }

    /** Deletes the source and everything loaded from it (categories, channels, guide, movies, series) in one transaction. */
    suspend fun deleteProvider(providerId: Long) = database.withTransaction {
        // Rows that hang off the source are removed before the source row itself, all or none
        // together.
        ContentType.entries.forEach { database.categoryDao().deleteByProviderAndType(providerId, it.name) }
        database.channelDao().deleteByProvider(providerId)
        database.programDao().deleteByProvider(providerId)
        database.movieDao().deleteByProvider(providerId)
        database.seriesDao().deleteByProvider(providerId)
        database.providerDao().delete(providerId)
    }

    /**
     * Fetches a series' details and episodes from its source: the details update its row, the
     * episodes replace the stored ones.
     */
    suspend fun syncSeriesEpisodes(seriesId: Long): Result<Unit> = try {
        // A missing row throws here and is turned into Result.Error by the catch below, like any
        // failure from the remote calls.
        val series = database.seriesDao().getById(seriesId) ?: throw IllegalStateException("Series $seriesId not found")
        val provider = database.providerDao().getById(series.providerId) ?: throw IllegalStateException("Source not found")
        val hasher = StableLongHasher()
        val pid = provider.id
        val episodes = when (provider.type) {
            ProviderType.XTREAM_CODES -> {
                val credentials = xtreamCredentials(provider)
                val answer = xtreamClient.getSeriesInfo(credentials, series.seriesId)
                // Only fields the answer carries replace stored ones, e.g. a null plot keeps the
                // stored plot. The row is written back with insertAll.
                answer.info?.let { info ->
                    database.seriesDao().insertAll(
                        listOf(series.copy(plot = info.plot ?: series.plot, genre = info.genre ?: series.genre, releaseDate = info.releaseDate ?: series.releaseDate))
                    )
                }
                // Episodes without an id are skipped; a missing season becomes 1 and a missing
                // episode number 0. Ids hash "<source>/episode/<stream id>", e.g. "7/episode/123"
                // for source 7.
                answer.episodes.mapNotNull { episode ->
                    val streamId = episode.id ?: return@mapNotNull null
                    EpisodeEntity(
                        id = hasher.hash("$pid/episode/$streamId"),
                        providerId = pid,
                        seriesId = series.id,
                        seasonNumber = episode.season ?: 1,
                        episodeNumber = episode.episodeNum ?: 0,
                        title = episode.title,
                        plot = episode.info?.plot.orEmpty(),
                        streamUrl = xtreamClient.seriesStreamUrl(credentials, streamId, episode.containerExtension),
                        coverUrl = episode.info?.movieImage,
                        duration = episode.info?.duration,
                        releaseDate = episode.info?.releaseDate
                    )
                }
            }
            // A portal's episode plays through its season's cmd and its number there (the player asks for the link).
            ProviderType.STALKER_PORTAL -> {
                val session = stalkerClient.connect(provider.serverUrl, provider.stalkerMacAddress.orEmpty())
                stalkerClient.getSeriesSeasons(session, series.seriesId.toString()).flatMapIndexed { index, season ->
                    val number = season.id.substringAfter(':', "").toIntOrNull() ?: (index + 1)
                    season.series.map { episode ->
                        EpisodeEntity(
                            id = hasher.hash("$pid/stalker-episode/${season.id}/$episode"),
                            providerId = pid,
                            seriesId = series.id,
                            seasonNumber = number,
                            episodeNumber = episode,
                            title = "${series.name} S$number E$episode",
                            streamUrl = season.cmd
                        )
                    }
                }
            }
            // M3U sources yield no episodes, so the replace below clears any stored for the
            // series.
            ProviderType.M3U -> emptyList()
        }
        // Delete and insert share a transaction, so readers see either the old list or the new
        // one.
        database.withTransaction {
            database.episodeDao().deleteBySeries(series.id)
            database.episodeDao().insertAll(episodes)
        }
        Result.Success(Unit)
    } catch (e: CancellationException) {
        // Cancellation is rethrown, so a cancelled coroutine stops instead of returning an error
        // result.
        throw e
    } catch (e: Exception) {
        Result.Error(e.message ?: e.javaClass.simpleName, e)
    }

    private suspend fun runSync(provider: ProviderEntity, work: suspend () -> List<String>): Result<Unit> {
        // The state turns Syncing before any network call, so observers see the sync start even if
        // it fails at once.
        setState(provider.id, SyncState.Syncing("Syncing ${provider.name}…"))
        return try {
            val warnings = work()
            // No warnings means every part loaded. Any warning gives Partial, yet the call still
            // returns Success because the live catalogue was stored.
            setState(
                provider.id,
                if (warnings.isEmpty()) SyncState.Success(System.currentTimeMillis())
                else SyncState.Partial("Some parts of ${provider.name} could not be loaded.", warnings)
            )
            Result.Success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // An exception without a message reports its class name, e.g. "IllegalStateException".
            val message = e.message ?: e.javaClass.simpleName
            setState(provider.id, SyncState.Error(message, e))
            Result.Error(message, e)
        }
    }

    private fun setState(providerId: Long, state: SyncState) {
        // update retries its read-modify-write until it applies, so syncs of different sources
        // that set states at once keep each other's entries.
        _syncStates.update { it + (providerId to state) }
    }

    private fun progress(providerId: Long, message: String) = setState(providerId, SyncState.Syncing(message))

    /**
     * Decrypts the stored password on every call. CredentialCipher.decrypt throws
     * CredentialDecryptionException when it cannot, and inside runSync that becomes an Error
     * state.
     */
    internal fun xtreamCredentials(provider: ProviderEntity) =
        XtreamCredentials(provider.serverUrl, provider.username.orEmpty(), credentialCipher.decrypt(provider.password))

    private suspend fun syncXtream(provider: ProviderEntity): List<String> {
        val credentials = xtreamCredentials(provider)
        val hasher = StableLongHasher()
        val pid = provider.id
        progress(pid, "Loading channels…")
        val liveCategories = xtreamClient.getLiveCategories(credentials)
        // Kept as a suspend lambda so the per-category requests run only when a mode below needs
        // them. It makes one getLiveStreams call per category and flattens the results into one
        // list.
        val byCategory = suspend { liveCategories.flatMap { xtreamClient.getLiveStreams(credentials, it.categoryId) } }
        val streams = when (provider.xtreamLiveSyncMode) {
            ProviderXtreamLiveSyncMode.BULK -> xtreamClient.getLiveStreams(credentials)
            ProviderXtreamLiveSyncMode.CATEGORY_BY_CATEGORY -> byCategory()
            // A panel whose full list is too large is asked one category at a time.
            ProviderXtreamLiveSyncMode.AUTO -> try {
                xtreamClient.getLiveStreams(credentials)
            } catch (e: XtreamResponseTooLargeException) {
                byCategory()
            }
        }
        // Streams without an id are dropped, and a tvArchive above 0 marks catch-up. categoryId
        // hashes the same "<source>/live-category/<id>" text that categoryEntities hashes for the
        // category rows, so the two kind strings must stay equal for channels to land in their
        // categories.
        val channels = streams.mapNotNull { stream ->
            val streamId = stream.streamId ?: return@mapNotNull null
            ChannelEntity(
                id = hasher.hash("$pid/live/$streamId"),
                providerId = pid,
                streamId = streamId,
                name = stream.name,
                streamUrl = xtreamClient.liveStreamUrl(credentials, streamId),
                logoUrl = stream.streamIcon,
                categoryId = stream.categoryId?.let { hasher.hash("$pid/live-category/$it") },
                number = stream.num ?: 0,
                epgChannelId = stream.epgChannelId,
                catchUpSupported = (stream.tvArchive ?: 0) > 0,
                catchUpDays = stream.tvArchiveDuration ?: 0,
                isAdult = stream.isAdult == true
            )
        }
        // Live channels are stored before movies and series load, so a later failure leaves them
        // in place.
        storeChannels(pid, categoryEntities(hasher, pid, "live-category", ContentType.LIVE, liveCategories.xtreamPairs()), channels)

        val warnings = mutableListOf<String>()
        // A failure here adds a warning such as "Movies: <message>", and the series part still
        // runs.
        runPart(warnings, "Movies") {
            progress(pid, "Loading movies…")
            val categories = xtreamClient.getVodCategories(credentials)
            // added is in seconds and becomes milliseconds, e.g. 1_000 gives 1_000_000; a missing
            // value gives 0.
            val movies = xtreamClient.getVodStreams(credentials).mapNotNull { vod ->
                val streamId = vod.streamId ?: return@mapNotNull null
                MovieEntity(
                    id = hasher.hash("$pid/movie/$streamId"),
                    providerId = pid,
                    streamId = streamId,
                    name = vod.name,
                    streamUrl = xtreamClient.movieStreamUrl(credentials, streamId, vod.containerExtension),
                    posterUrl = vod.streamIcon,
                    categoryId = vod.categoryId?.let { hasher.hash("$pid/movie-category/$it") },
                    rating = vod.rating,
                    isAdult = vod.isAdult == true,
                    addedAt = (vod.added ?: 0L) * 1000
                )
            }
            storeMovies(pid, categoryEntities(hasher, pid, "movie-category", ContentType.MOVIE, categories.xtreamPairs()), movies)
        }
        runPart(warnings, "Series") {
            progress(pid, "Loading series…")
            val categories = xtreamClient.getSeriesCategories(credentials)
            // Same scheme as movies: rows without a series id are skipped, and lastModified goes
            // from seconds to milliseconds.
            val series = xtreamClient.getSeries(credentials).mapNotNull { item ->
                val seriesId = item.seriesId ?: return@mapNotNull null
                SeriesEntity(
                    id = hasher.hash("$pid/series/$seriesId"),
                    providerId = pid,
                    seriesId = seriesId,
                    name = item.name,
                    posterUrl = item.cover,
                    categoryId = item.categoryId?.let { hasher.hash("$pid/series-category/$it") },
                    rating = item.rating,
                    releaseDate = item.releaseDate,
                    genre = item.genre,
                    plot = item.plot,
                    lastModified = (item.lastModified ?: 0L) * 1000
                )
            }
            storeSeries(pid, categoryEntities(hasher, pid, "series-category", ContentType.SERIES, categories.xtreamPairs()), series)
        }
        return warnings
    }

    private suspend fun syncStalker(provider: ProviderEntity): List<String> {
        val hasher = StableLongHasher()
        val pid = provider.id
        progress(pid, "Loading channels…")
        // One session serves channels, movies and series for this whole run.
        val session = stalkerClient.connect(provider.serverUrl, provider.stalkerMacAddress.orEmpty())
        val genres = stalkerClient.getGenres(session)
        // Portal ids are strings, and streamId is 0 when one is not numeric. The row id hashes the
        // raw string, so such rows still get distinct ids.
        val channels = stalkerClient.getAllChannels(session).map { channel ->
            ChannelEntity(
                id = hasher.hash("$pid/stalker/${channel.id}"),
                providerId = pid,
                streamId = channel.id.toLongOrNull() ?: 0L,
                name = channel.name,
                // The portal's command; the player asks the portal for a link from it.
                streamUrl = channel.cmd,
                logoUrl = channel.logo,
                categoryId = channel.genreId?.let { hasher.hash("$pid/stalker-genre/$it") },
                number = channel.number ?: 0,
                epgChannelId = stalkerGuideKey(channel.xmltvId, channel.id),
                catchUpSupported = channel.archive == true,
                catchUpDays = channel.archiveDays ?: 0
            )
        }
        // The "stalker-genre" kind matches the one hashed into each channel's categoryId above.
        storeChannels(pid, categoryEntities(hasher, pid, "stalker-genre", ContentType.LIVE, genres.map { it.id to it.title }), channels)

        val warnings = mutableListOf<String>()
        runPart(warnings, "Movies") {
            progress(pid, "Loading movies…")
            val categories = stalkerClient.getVodCategories(session)
            // One request is made per category. An item listed under several categories hashes to
            // one id, and distinctBy keeps its first occurrence, so it stays in the first category
            // seen.
            val movies = categories.flatMap { category ->
                stalkerClient.getVodItems(session, category.id).map { item ->
                    MovieEntity(
                        id = hasher.hash("$pid/stalker-movie/${item.id}"),
                        providerId = pid,
                        streamId = item.id.toLongOrNull() ?: 0L,
                        name = item.name,
                        streamUrl = item.cmd,
                        posterUrl = item.screenshotUri,
                        categoryId = hasher.hash("$pid/stalker-movie-category/${category.id}"),
                        rating = item.ratingImdb,
                        year = item.year,
                        plot = item.description
                    )
                }
            }.distinctBy { it.id }
            storeMovies(pid, categoryEntities(hasher, pid, "stalker-movie-category", ContentType.MOVIE, categories.map { it.id to it.title }), movies)
        }
        runPart(warnings, "Series") {
            progress(pid, "Loading series…")
            val categories = stalkerClient.getSeriesCategories(session)
            val series = categories.flatMap { category ->
                stalkerClient.getSeriesItems(session, category.id).map { item ->
                    SeriesEntity(
                        id = hasher.hash("$pid/stalker-series/${item.id}"),
                        providerId = pid,
                        seriesId = item.id.toLongOrNull() ?: 0L,
                        name = item.name,
                        posterUrl = item.screenshotUri,
                        categoryId = hasher.hash("$pid/stalker-series-category/${category.id}"),
                        rating = item.ratingImdb,
                        releaseDate = item.year,
                        plot = item.description
                    )
                }
            }.distinctBy { it.id }
            storeSeries(pid, categoryEntities(hasher, pid, "stalker-series-category", ContentType.SERIES, categories.map { it.id to it.title }), series)
        }
        return warnings
    }

    /**
     * The guide of a portal's channels, one channel at a time; a portal that answers a channel's
     * request with every channel's guide is read through its bulk guide instead.
     */
    private suspend fun stalkerGuide(provider: ProviderEntity): List<ProgramEntity> {
        // The channels are fetched again so that portal ids can be mapped to the same guide keys
        // syncStalker stored as epgChannelId.
        val session = stalkerClient.connect(provider.serverUrl, provider.stalkerMacAddress.orEmpty())
        val channels = stalkerClient.getAllChannels(session)
        val guideKeys = channels.associate { it.id to stalkerGuideKey(it.xmltvId, it.id) }
        val entries = try {
            channels.flatMap { channel ->
                val answer = stalkerClient.getShortEpg(session, channel.id, STALKER_EPG_SIZE)
                // The first bulk-shaped answer aborts the loop. Entries already gathered are
                // dropped, and the bulk guide for STALKER_BULK_EPG_HOURS hours is used instead.
                if (answer.bulkShaped) throw StalkerBrokenPerChannelEpgException(channel.name)
                answer.entries
            }
        } catch (e: StalkerBrokenPerChannelEpgException) {
            stalkerClient.getBulkEpg(session, STALKER_BULK_EPG_HOURS).values.flatten()
        }
        // Entries for channels missing from the list are dropped, and only the first entry per
        // channel and start time is kept.
        return entries.mapNotNull { entry ->
            ProgramEntity(
                providerId = provider.id,
                channelId = guideKeys[entry.channelId] ?: return@mapNotNull null,
                title = entry.title,
                description = entry.description,
                startTime = entry.startMillis,
                endTime = entry.endMillis
            )
        }.distinctBy { it.channelId to it.startTime }
    }

    /** A portal channel's guide key: its XMLTV id, or the portal's own id when it has none. */
    private fun stalkerGuideKey(xmltvId: String?, channelId: String): String = xmltvId?.takeIf(String::isNotBlank) ?: "stalker:$channelId"

    private suspend fun syncM3u(provider: ProviderEntity): List<String> {
        val hasher = StableLongHasher()
        val pid = provider.id
        progress(pid, "Loading playlist…")
        // A blank m3uUrl falls back to serverUrl; the parser reads the stream inside open.
        val playlist = playlistFetcher.open(provider.m3uUrl.ifBlank { provider.serverUrl }) { M3uParser().parse(it) }
        // Non-blank groups in the order they first appear; that order becomes each category's
        // position. A group's name serves as both its id and its title.
        val groups = playlist.entries.mapNotNull { it.group?.takeIf(String::isNotBlank) }.distinct()
        val categories = categoryEntities(hasher, pid, "m3u-group", ContentType.LIVE, groups.map { it to it })
        // The id hashes the url and name together as "<source>/m3u/<url>#<name>". The same url
        // under two names gives two channels, while exact repeats collapse in distinctBy. A
        // channel without its own number takes its 1-based place in the playlist, e.g. the third
        // entry gets 3. The guide key is tvgId, else tvgName.
        val channels = playlist.entries.mapIndexed { index, entry ->
            ChannelEntity(
                id = hasher.hash("$pid/m3u/${entry.url}#${entry.name}"),
                providerId = pid,
                name = entry.name,
                streamUrl = entry.url,
                logoUrl = entry.logo,
                categoryId = entry.group?.takeIf(String::isNotBlank)?.let { hasher.hash("$pid/m3u-group/$it") },
                number = entry.channelNumber ?: (index + 1),
                epgChannelId = entry.tvgId?.takeIf(String::isNotBlank) ?: entry.tvgName
            )
        }.distinctBy { it.id }
        storeChannels(pid, categories, channels)
        // The source's own guide URL wins over the one the playlist names.
        if (provider.epgUrl.isBlank() && playlist.epgUrls.isNotEmpty()) {
            // Only the first URL the playlist names is kept. guideWarnings rereads the source, so
            // a guide loaded in the same run already uses it.
            database.providerDao().updateEpgUrl(pid, playlist.epgUrls.first())
        }
        // A playlist has no separate parts, so this loader never returns warnings.
        return emptyList()
    }

    private suspend fun guideWarnings(provider: ProviderEntity): List<String> {
        val warnings = mutableListOf<String>()
        runPart(warnings, "TV guide") {
            progress(provider.id, "Loading TV guide…")
            // Reread because the catalogue step may have just stored a guide URL; the passed
            // entity is the fallback if the row is gone.
            val current = database.providerDao().getById(provider.id) ?: provider
            // An explicit guide URL wins for every type. Without one, portals and Xtream panels
            // use their own guides, and anything else yields an empty list, which storeGuide uses
            // to clear the stored guide.
            val programs = when {
                current.type == ProviderType.STALKER_PORTAL && current.epgUrl.isBlank() -> stalkerGuide(current)
                current.type == ProviderType.XTREAM_CODES && current.epgUrl.isBlank() ->
                    xtreamClient.downloadXmltv(xtreamCredentials(current)) { input -> readGuide(current.id, input) }
                current.epgUrl.isNotBlank() -> playlistFetcher.open(current.epgUrl) { input -> readGuide(current.id, input) }
                else -> emptyList()
            }
            // The guide is replaced, and its size is recorded in the metadata below.
            val count = storeGuide(current.id, programs)
            updateMetadata(provider.id) { it.copy(lastEpgSync = System.currentTimeMillis(), epgCount = count) }
        }
        // Runs as a separate part, so external guides refresh even when the source's own guide
        // failed.
        runPart(warnings, "External guides") { epgSourceRepository.refreshSources(provider.id) }
        return warnings
    }

    /** Reads a guide, keeping programmes within a day back and a week ahead. */
    private fun readGuide(providerId: Long, input: InputStream): List<ProgramEntity> {
        // now is read once, so the whole guide is cut against one moment. A programme is kept if
        // it ends later than a day ago and starts earlier than a week ahead.
        val now = System.currentTimeMillis()
        val programmes = mutableListOf<XmltvProgramme>()
        // Channel elements are ignored; all programmes are collected in memory before grouping and
        // filtering.
        XmltvParser().parse(input, onChannel = {}, onProgramme = { programmes += it })
        return programmes
            .groupBy { it.channelId }
            .flatMap { (channelId, list) ->
                val sorted = list.sortedBy { it.startMillis }
                // Within a channel sorted by start time, take programmes at 10:00 and 11:30 with
                // no stop times: the first ends at 11:30 and the last at 12:30.
                sorted.mapIndexed { index, programme ->
                    // A programme without a stop time ends when the next one starts, or after an hour.
                    val end = programme.endMillis ?: sorted.getOrNull(index + 1)?.startMillis ?: (programme.startMillis + HOUR_MS)
                    ProgramEntity(
                        providerId = providerId,
                        channelId = channelId,
                        title = programme.title,
                        description = programme.description,
                        startTime = programme.startMillis,
                        endTime = end
                    )
                }
            }
            .filter { it.endTime > now - DAY_MS && it.startTime < now + WEEK_MS }
    }

    /**
     * Deletes and inserts in one transaction, so a failed insert keeps the old guide. Returns the
     * count for the metadata.
     */
    private suspend fun storeGuide(providerId: Long, programs: List<ProgramEntity>): Int {
        database.withTransaction {
            database.programDao().deleteByProvider(providerId)
            database.programDao().insertAll(programs)
        }
        return programs.size
    }

    /**
     * The block's result is discarded; only its failure matters. A failure is recorded as "<part>:
     * <message>", while cancellation passes through.
     */
    private suspend fun <T> runPart(warnings: MutableList<String>, part: String, block: suspend () -> T) {
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            warnings += "$part: ${e.message ?: e.javaClass.simpleName}"
        }
    }

    // Each part of a catalogue replaces what the source had of it, categories included, in one
    // transaction, and records when it was synced and how many items it holds.

    private suspend fun storeChannels(providerId: Long, categories: List<CategoryEntity>, channels: List<ChannelEntity>) {
        // Categories and items are replaced together, so one is never committed without the other.
        database.withTransaction {
            replaceCategories(providerId, ContentType.LIVE, categories)
            database.channelDao().deleteByProvider(providerId)
            database.channelDao().insertAll(channels)
        }
        // Metadata is written after the transaction commits. hasUsableLiveCatalogForActivation
        // takes a lastLiveSync above 0 as a finished live sync for Xtream and Stalker sources.
        updateMetadata(providerId) { it.copy(lastLiveSync = System.currentTimeMillis(), liveCount = channels.size) }
    }

    private suspend fun storeMovies(providerId: Long, categories: List<CategoryEntity>, movies: List<MovieEntity>) {
        database.withTransaction {
            replaceCategories(providerId, ContentType.MOVIE, categories)
            database.movieDao().deleteByProvider(providerId)
            database.movieDao().insertAll(movies)
        }
        updateMetadata(providerId) { it.copy(lastMovieSync = System.currentTimeMillis(), movieCount = movies.size) }
    }

    private suspend fun storeSeries(providerId: Long, categories: List<CategoryEntity>, series: List<SeriesEntity>) {
        database.withTransaction {
            replaceCategories(providerId, ContentType.SERIES, categories)
            database.seriesDao().deleteByProvider(providerId)
            database.seriesDao().insertAll(series)
        }
        updateMetadata(providerId) { it.copy(lastSeriesSync = System.currentTimeMillis(), seriesCount = series.size) }
    }

    /**
     * Only this type's categories are deleted, so storing channels leaves the source's movie and
     * series categories alone.
     */
    private suspend fun replaceCategories(providerId: Long, type: ContentType, categories: List<CategoryEntity>) {
        database.categoryDao().deleteByProviderAndType(providerId, type.name)
        database.categoryDao().insertAll(categories)
    }

    /**
     * Categories without an id are skipped. Ids become strings, so they hash the same way as the
     * category ids interpolated into the streams' categoryId.
     */
    private fun List<XtreamCategory>.xtreamPairs(): List<Pair<String, String>> =
        mapNotNull { category -> category.categoryId?.let { it.toString() to category.categoryName } }

    /** Categories from the source's (id, name) pairs in its order; row ids are hashed per source and kind. */
    private fun categoryEntities(
        hasher: StableLongHasher,
        providerId: Long,
        kind: String,
        type: ContentType,
        categories: List<Pair<String, String>>
    ): List<CategoryEntity> = categories.mapIndexed { index, (sourceId, name) ->
        CategoryEntity(
            id = hasher.hash("$providerId/$kind/$sourceId"),
            providerId = providerId,
            categoryId = sourceId.toLongOrNull() ?: index.toLong(),
            name = name,
            type = type,
            position = index
        )
    }

    private suspend fun updateMetadata(providerId: Long, change: (SyncMetadata) -> SyncMetadata) {
        // A source without metadata starts from SyncMetadata's defaults; change sees the current
        // values and rewrites only the fields it copies.
        val current = syncMetadataRepository.getMetadata(providerId) ?: SyncMetadata(providerId)
        syncMetadataRepository.updateMetadata(change(current))
    }

    private companion object {
        const val HOUR_MS = 3_600_000L
        /**
         * DAY_MS and WEEK_MS bound the window that readGuide keeps.
         */
        const val DAY_MS = 24 * HOUR_MS
        const val WEEK_MS = 7 * DAY_MS
        /**
         * The entry count asked for per channel in getShortEpg.
         */
        const val STALKER_EPG_SIZE = 10
        const val STALKER_BULK_EPG_HOURS = 24
    }
}

/**
 * Whether a source's live catalogue can be used: it holds channels, and for Xtream and Stalker
 * sources a full live sync has finished (an M3U playlist arrives whole).
 */
internal suspend fun hasUsableLiveCatalogForActivation(
    providerId: Long,
    providerType: ProviderType,
    channelDao: ChannelDao,
    syncMetadataRepository: SyncMetadataRepository
): Boolean {
    // A source without channels is never usable, whatever its metadata says.
    if (channelDao.countByProvider(providerId) == 0) return false
    // M3U counts as usable as soon as it has channels. Xtream and Stalker also need lastLiveSync
    // above 0. For example, an Xtream source with channels but no metadata row gives false, since
    // a missing timestamp counts as 0.
    return providerType == ProviderType.M3U || (syncMetadataRepository.getMetadata(providerId)?.lastLiveSync ?: 0L) > 0L
}
