/*
 * Produces a new null-filled array with one slot per flow in flowArray; only the array's size is
 * read from flowArray.
 */
package com.bririro.data.repository

import com.bririro.data.local.entity.ProgramBrowseEntity
import kotlinx.coroutines.flow.Flow

internal class GetNowPlayingForChannelsCombineArrays(
    private val flowArray: Array<Flow<List<ProgramBrowseEntity>>>
) : () -> Array<List<ProgramBrowseEntity>?> {
    override fun invoke(): Array<List<ProgramBrowseEntity>?> {
        return arrayOfNulls<List<ProgramBrowseEntity>?>(flowArray.size)
    }
}
