/*
 * Finds the now-playing program for each requested channel as a list aligned with channelIds,
 * using null where a channel has no row. With one chunk it runs a single query; otherwise it runs
 * one query per chunk and combines the latest results, emitting again whenever any chunk's query
 * emits.
 */
package com.bririro.data.repository

import com.bririro.data.mapper.toDomain
import com.bririro.domain.model.Program
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map

class GetNowPlayingForChannelsFlatMapLatest(
    private val chunks: List<List<String>>,
    private val repository: EpgRepositoryImpl,
    private val providerId: Long,
    private val channelIds: List<String>
) {
    suspend operator fun invoke(collector: FlowCollector<List<Program?>>, nowMillis: Long) {
        // The single-chunk path queries channelIds directly rather than chunks[0].
        if (chunks.size == 1) {
            repository.programDao.getNowPlayingForChannels(providerId, channelIds, nowMillis)
                .map { entities ->
                    val lookup = entities.associateBy { it.channelId }
                    // associateBy keeps the last row per channelId; for channelIds [a, b] with
                    // only a row for b, the result is [null, programB].
                    channelIds.map { lookup[it]?.toDomain() }
                }.also { collector.emitAll(it) }
        } else {
            // One query per chunk, combined into a single result
            chunks.map { chunk ->
                repository.programDao.getNowPlayingForChannels(providerId, chunk, nowMillis)
            }.let { it.toTypedArray() }
                .let { flowArray ->
                    combine(*flowArray) { chunkResults ->
                        val allEntities = chunkResults.filterNotNull().flatMap { it }
                        // combine produces nothing until every chunk flow has emitted at least
                        // once.
                        val lookup = allEntities.associateBy { it.channelId }
                        // Output order follows channelIds, not the chunk order, so results from
                        // different chunks end up interleaved correctly.
                        channelIds.map { lookup[it]?.toDomain() }
                    }
                }.also { collector.emitAll(it) }
        }
    }
}
