package com.bririro.data.local.dao

import androidx.room.Embedded
import androidx.room.Relation
import com.bririro.data.local.entity.EpgSourceEntity
import com.bririro.data.local.entity.ProviderEpgSourceEntity

/** An assignment of an EPG source to a provider, with the source's own row. */
data class ProviderEpgSourceWithDetails(
    @Embedded val assignment: ProviderEpgSourceEntity,
    @Relation(parentColumn = "epg_source_id", entityColumn = "id")
    val epgSource: EpgSourceEntity?
)
