package com.bririro.data.local.dao

import androidx.room.ColumnInfo

/**
 * Minimal category projection.
 */
data class ChannelStageCategorySummary(
    @ColumnInfo(name = "category_id")
    val categoryId: Long,
    @ColumnInfo(name = "name")
    val name: String,
    @ColumnInfo(name = "is_adult")
    val isAdult: Boolean
)
