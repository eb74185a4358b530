/*
 * Serves the program guide from the program DAO as flows. Each "now" query is driven by a clock
 * flow that emits the current time at once and then every minute. transformLatest cancels the
 * collection started for the previous tick, so only the newest time keeps emitting. Queries over a
 * fixed start and end time skip the clock and go straight to the DAO through wrapper flows.
 * Channel-id lists are split into chunks before querying, and the per-chunk flows are joined
 * again.
 */
package com.bririro.data.repository

import com.bririro.data.local.dao.ProgramDao
import com.bririro.data.local.entity.ProgramBrowseEntity
import com.bririro.data.mapper.toDomain
import com.bririro.domain.model.Program
import com.bririro.domain.repository.EpgRepository
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.transformLatest

/**
 * The guide read from `programs`. "Now" flows re-run their query every minute on a fresh clock
 * reading, through the operator pieces beside this class.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class EpgRepositoryImpl(val programDao: ProgramDao) : EpgRepository {

    /**
     * The flow is cold, so every collector runs its own loop. The first time is emitted without
     * waiting, and the loop ends only when delay is cancelled along with the collector.
     */
    private val minuteClock: Flow<Long> = flow {
        while (true) {
            emit(System.currentTimeMillis())
            delay(CLOCK_TICK_MS)
        }
    }

    override fun getNowAndNext(providerId: Long, channelId: String): Flow<Pair<Program?, Program?>> =
        minuteClock.transformLatest { now -> GetNowAndNextFlatMapLatest(this@EpgRepositoryImpl, providerId, channelId)(this, now) }

    override fun getNowPlaying(providerId: Long, channelId: String): Flow<Program?> =
        minuteClock.transformLatest { now -> GetNowPlayingFlatMapLatest(this@EpgRepositoryImpl, providerId, channelId)(this, now) }

    override fun getNowPlayingForChannels(providerId: Long, channelIds: List<String>): Flow<List<Program?>> {
        // For example, 1200 ids give chunks of 500, 500 and 200, so three DAO queries run on every
        // tick.
        val chunks = channelIds.chunked(QUERY_CHUNK_SIZE)
        return minuteClock.transformLatest { now ->
            GetNowPlayingForChannelsFlatMapLatest(chunks, this@EpgRepositoryImpl, providerId, channelIds)(this, now)
        }
    }

    override fun getNowPlayingByChannel(providerId: Long, channelIds: List<String>): Flow<Map<String, Program?>> {
        val chunks = channelIds.chunked(QUERY_CHUNK_SIZE)
        return minuteClock.transformLatest { now ->
            val flows = chunks.map { programDao.getNowPlayingForChannels(providerId, it, now) }
            // Only a single chunk is mapped directly; any other count, including zero for an empty
            // id list, goes to the combined flow.
            emitAll(
                if (flows.size == 1) NowPlayingMappedFlow(flows.single(), this@EpgRepositoryImpl, channelIds)
                else NowPlayingCombinedFlow(flows.toTypedArray(), this@EpgRepositoryImpl, channelIds)
            )
        }
    }

    override fun getProgramsForChannel(providerId: Long, channelId: String, startTime: Long, endTime: Long): Flow<List<Program>> =
        ProgramsForChannelFlow(programDao.getForChannel(providerId, channelId, startTime, endTime))

    override fun getProgramsByCategory(providerId: Long, categoryId: Long, startTime: Long, endTime: Long): Flow<List<Program>> =
        ProgramsByCategoryFlow(programDao.getForCategory(providerId, categoryId, startTime, endTime))

    /** One entry per channel id; a channel with no program on air maps to null. */
    fun mapNowPlayingByChannel(channelIds: List<String>, entities: List<ProgramBrowseEntity>): Map<String, Program?> {
        // If two entities share a channel id, associateBy keeps the later one in the list.
        val byChannel = entities.associateBy { it.channelId }
        // Ids with no matching entity map to null. Repeated ids in channelIds collapse into a
        // single key.
        return channelIds.associateWith { byChannel[it]?.toDomain() }
    }

    private companion object {
        /**
         * Ticks count from the moment collection starts, not from the top of the minute, so a
         * program change can show up to a minute late.
         */
        const val CLOCK_TICK_MS = 60_000L
        // SQLite caps bound parameters per statement; larger id lists are queried in chunks.
        const val QUERY_CHUNK_SIZE = 500
    }
}
