package com.bririro.domain.model

/** When each part of a source's catalogue was last synced (epoch ms, 0 = never) and its size. */
data class SyncMetadata(
    val providerId: Long,
    val lastLiveSync: Long = 0L,
    val lastMovieSync: Long = 0L,
    val lastSeriesSync: Long = 0L,
    val lastEpgSync: Long = 0L,
    val liveCount: Int = 0,
    val movieCount: Int = 0,
    val seriesCount: Int = 0,
    val epgCount: Int = 0
)
