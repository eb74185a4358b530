/*
 * Maps each list of program rows to domain programs, picks the one airing at the fixed time and
 * the one after it, and emits them as a pair.
 */
package com.bririro.data.repository

import com.bririro.data.local.entity.ProgramBrowseEntity
import com.bririro.data.mapper.toDomain
import com.bririro.domain.model.Program
import kotlinx.coroutines.flow.FlowCollector

internal class GetNowAndNextMapCollector(
    private val downstream: FlowCollector<Pair<Program?, Program?>>,
    private val now: Long
) : FlowCollector<List<ProgramBrowseEntity>> {
    override suspend fun emit(value: List<ProgramBrowseEntity>) {
        val programs = value.map { it.toDomain() }
        // The end is exclusive and find takes the first match in list order, so a program ending
        // exactly at now is not current.
        val current = programs.find { it.startTime <= now && it.endTime > now }
        // With no current program, next is the first starting at or after now; with current
        // 10:00–11:00, next is the first starting at 11:00 or later.
        val next = programs.find { it.startTime >= (current?.endTime ?: now) && it != current }
        downstream.emit(Pair(current, next))
    }
}
