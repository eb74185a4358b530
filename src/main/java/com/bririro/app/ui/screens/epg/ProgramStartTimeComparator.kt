/*
 * Sorts programs by ascending start time; when starts tie, the order is left to the sort's
 * stability.
 */
package com.bririro.app.ui.screens.epg

import com.bririro.domain.model.Program

internal class ProgramStartTimeComparator : Comparator<Program> {
    /**
     * Orders programs by start time only; equal starts compare as equal.
     */
    override fun compare(a: Program, b: Program): Int = compareValues(a.startTime, b.startTime)
}
