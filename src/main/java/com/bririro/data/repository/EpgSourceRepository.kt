/*
 * Keeps external XMLTV guides for a provider in the database. A refresh downloads each enabled
 * source, parses it fully into memory, and then replaces that source's channels and programmes in
 * one transaction. Provider-to-source assignments carry a priority that add and move keep ordered.
 * A deleted source's stored guide is removed only once no provider still uses it. Saved channel
 * mappings point a channel at one guide channel, whose programmes are read back under a synthetic
 * guide key.
 */
package com.bririro.data.repository

import androidx.room.withTransaction
import com.bririro.data.local.AppDatabase
import com.bririro.data.local.entity.ChannelEpgMappingEntity
import com.bririro.data.local.entity.EpgChannelEntity
import com.bririro.data.local.entity.EpgProgrammeEntity
import com.bririro.data.local.entity.EpgSourceEntity
import com.bririro.data.local.entity.ProviderEpgSourceEntity
import com.bririro.data.remote.m3u.PlaylistFetcher
import com.bririro.data.remote.xmltv.XmltvParser
import com.bririro.domain.model.ChannelEpgMapping
import com.bririro.domain.model.EpgOverrideCandidate
import com.bririro.domain.model.Program
import kotlinx.coroutines.CancellationException

/**
 * External XMLTV guides assigned to a source: fetched into `epg_channels`/`epg_programmes`, searched
 * for a channel's override and read through a channel's saved mapping.
 */
class EpgSourceRepository(private val database: AppDatabase, private val fetcher: PlaylistFetcher) {
    private val sourceDao = database.epgSourceDao()

    /**
     * Fetches every enabled EPG source assigned to [providerId] and replaces its stored guide. Each
     * source is fetched on its own: a failing one does not stop the rest, and its error is thrown after them.
     */
    suspend fun refreshSources(providerId: Long) {
        // A source is refreshed only when its assignment is enabled here and its own enabled flag
        // is also set.
        val ids = database.providerEpgSourceDao().getEnabledForProviderSync(providerId).map { it.epgSourceId }
        val errors = sourceDao.getByIds(ids).filter { it.enabled }.mapNotNull { source ->
            try {
                // Returning null marks success, so mapNotNull collects only the error lines.
                refresh(source)
                null
            } catch (e: CancellationException) {
                // Cancellation is rethrown rather than recorded as a source error, so the refresh
                // stops at once.
                throw e
            } catch (e: Exception) {
                "${source.name}: ${e.message ?: e.javaClass.simpleName}"
            }
        }
        // This runs after every source has been tried. Sources that succeeded stay committed, and
        // the IllegalStateException lists one "name: message" line for each failed source.
        check(errors.isEmpty()) { errors.joinToString("\n") }
    }

    private suspend fun refresh(source: EpgSourceEntity) {
        val channels = mutableListOf<EpgChannelEntity>()
        val programmes = mutableListOf<EpgProgrammeEntity>()
        // The whole guide is buffered before anything is written, so a download or parse failure
        // leaves the stored guide untouched. A programme with no end time is given one hour: a
        // start at 10:00 ends at 11:00.
        fetcher.open(source.url) { input ->
            XmltvParser().parse(input, onChannel = { channels += EpgChannelEntity(source.id, it.id, it.displayName, it.iconUrl) }, onProgramme = {
                programmes += EpgProgrammeEntity(
                    sourceId = source.id, channelId = it.channelId, startTimeUtc = it.startMillis,
                    endTimeUtc = it.endMillis ?: (it.startMillis + HOUR_MS), title = it.title, description = it.description
                )
            })
        }
        // Deleting and inserting in one transaction means readers never see the source
        // half-replaced. lastRefreshed is stamped only when the replacement commits.
        database.withTransaction {
            database.epgChannelDao().deleteBySource(source.id)
            database.epgProgrammeDao().deleteBySource(source.id)
            database.epgChannelDao().insertAll(channels)
            database.epgProgrammeDao().insertAll(programmes)
            sourceDao.update(source.copy(lastRefreshed = System.currentTimeMillis()))
        }
    }

    /** The EPG sources assigned to [providerId], in priority order. */
    fun observeAssigned(providerId: Long) = database.providerEpgSourceDao().getForProvider(providerId)

    /** Saves the guide at [url], assigns it to [providerId] after its others and fetches them. */
    suspend fun addSource(providerId: Long, name: String, url: String) {
        // The source row is inserted before the assignment, because the assignment needs its
        // generated id.
        val id = sourceDao.insert(EpgSourceEntity(name = name, url = url))
        // The new source is placed after the current highest priority. With priorities 0 and 2 it
        // gets 3; with no assignments, -1 + 1 gives 0.
        val last = database.providerEpgSourceDao().getForProviderSync(providerId).maxOfOrNull { it.priority } ?: -1
        database.providerEpgSourceDao().insert(ProviderEpgSourceEntity(providerId, id, last + 1))
        // This refreshes all of the provider's sources, not only the new one. If a fetch fails,
        // the exception propagates but the new source stays saved and assigned.
        refreshSources(providerId)
    }

    /** Swaps [sourceId]'s priority with its neighbour above ([up]) or below. */
    suspend fun move(providerId: Long, sourceId: Long, up: Boolean) {
        // The neighbour found by index is the priority neighbour only if these rows come back in
        // priority order.
        val rows = database.providerEpgSourceDao().getForProviderSync(providerId)
        val index = rows.indexOfFirst { it.epgSourceId == sourceId }
        // The first row moved up, or the last row moved down, has no neighbour, so the call
        // returns without changes.
        val other = rows.getOrNull(if (up) index - 1 else index + 1) ?: return
        database.providerEpgSourceDao().swapPriorities(rows[index].copy(priority = other.priority), other.copy(priority = rows[index].priority))
    }

    /** Unassigns [sourceId] from [providerId]; a source no provider uses goes with its guide. */
    suspend fun deleteSource(providerId: Long, sourceId: Long) = database.withTransaction {
        database.providerEpgSourceDao().delete(providerId, sourceId)
        // A source still assigned to another provider keeps its row and its stored guide.
        if (database.providerEpgSourceDao().getProviderIdsForSourceSync(sourceId).isEmpty()) {
            database.epgChannelDao().deleteBySource(sourceId)
            database.epgProgrammeDao().deleteBySource(sourceId)
            sourceDao.delete(sourceId)
        }
    }

    /**
     * Returns null when the channel has no saved mapping.
     */
    suspend fun getChannelMapping(providerId: Long, channelId: Long): ChannelEpgMapping? =
        sourceDao.getMapping(providerId, channelId)?.let { ChannelEpgMapping(it.providerId, it.channelId, it.epgSourceId, it.epgChannelId, it.isManualOverride) }

    suspend fun saveChannelMapping(mapping: ChannelEpgMapping) = with(mapping) {
        sourceDao.saveMapping(ChannelEpgMappingEntity(providerId, channelId, epgSourceId, epgChannelId, isManualOverride))
    }

    /** The guide channels of [providerId]'s EPG sources whose name or id contains [query]. */
    suspend fun getOverrideCandidates(providerId: Long, query: String): List<EpgOverrideCandidate> {
        // Candidates come from the sources with enabled assignments.
        val ids = database.providerEpgSourceDao().getEnabledForProviderSync(providerId).map { it.epgSourceId }
        // The trimmed query is wrapped in % on both sides, so an empty query gives "%%". Each
        // source returns at most CANDIDATE_LIMIT channels, so the total can reach 50 times the
        // number of sources.
        return sourceDao.getByIds(ids).flatMap { source ->
            database.epgChannelDao().searchBySource(source.id, "%${query.trim()}%", CANDIDATE_LIMIT)
                .map { EpgOverrideCandidate(source.id, source.name, it.channelId, it.displayName, it.iconUrl) }
        }
    }

    /** The key a mapped channel's programs are grouped under in the guide. */
    fun mappedGuideKey(mapping: ChannelEpgMapping): String = "epg:${mapping.epgSourceId}:${mapping.epgChannelId}"

    /** The mapped guide channel's programmes in [start, end), keyed by [mappedGuideKey]. */
    suspend fun getMappedPrograms(mapping: ChannelEpgMapping, start: Long, end: Long): List<Program> {
        // A mapping with no EPG source yields no programmes.
        val sourceId = mapping.epgSourceId ?: return emptyList()
        // A null guide channel id is queried as "".
        return database.epgProgrammeDao().getForChannel(sourceId, mapping.epgChannelId.orEmpty(), start, end).map {
            // Each programme carries the mapping's provider and the synthetic key in place of a
            // channel id; for example, source 3 with channel "bbc1" gives "epg:3:bbc1".
            Program(it.id, mapping.providerId, mappedGuideKey(mapping), it.title, it.description, it.startTimeUtc, it.endTimeUtc)
        }
    }

    private companion object {
        /**
         * The length given to a programme whose end time is missing.
         */
        const val HOUR_MS = 3_600_000L
        const val CANDIDATE_LIMIT = 50
    }
}
