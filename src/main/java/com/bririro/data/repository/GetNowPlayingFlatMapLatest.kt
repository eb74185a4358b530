/*
 * Subscribes to the now-playing query for one provider and channel at a fixed time, maps each row
 * or null to a Program, and forwards every value.
 */
package com.bririro.data.repository

import com.bririro.domain.model.Program
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

class GetNowPlayingFlatMapLatest(
    private val repository: EpgRepositoryImpl,
    private val providerId: Long,
    private val channelId: String
) {
    suspend operator fun invoke(collector: FlowCollector<Program?>, nowMillis: Long) {
        repository.programDao.getNowPlaying(providerId, channelId, nowMillis)
            .let { GetNowPlayingMapFlow(it) }
            .also { collector.emitAll(it) }
    }
}
