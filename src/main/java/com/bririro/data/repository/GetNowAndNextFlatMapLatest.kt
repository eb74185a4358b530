/*
 * Turns one channel's program rows, queried over a window around the given time, into a stream of
 * (current, next) program pairs for the caller's collector.
 */
package com.bririro.data.repository

import com.bririro.domain.model.Program
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

class GetNowAndNextFlatMapLatest(
    private val repository: EpgRepositoryImpl,
    private val providerId: Long,
    private val channelId: String
) {
    /**
     * The window runs from nowMillis minus 3,600,000 ms to nowMillis plus 7,200,000 ms.
     */
    suspend operator fun invoke(collector: FlowCollector<Pair<Program?, Program?>>, nowMillis: Long) {
        // Programs from one hour before to two hours after the current time
        val rawFlow = repository.programDao.getForChannel(
            providerId,
            channelId,
            nowMillis - 60 * 60_000L,
            nowMillis + 2 * 60 * 60_000L
        )
        // Suspends for as long as the query flow runs; nowMillis stays fixed for every pair, so
        // results are not recomputed as time moves on.
        GetNowAndNextMapFlow(rawFlow, nowMillis).also { collector.emitAll(it) }
    }
}
