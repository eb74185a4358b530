package com.bririro.domain.model

/**
 * One watched item, unique per ([contentId], [contentType], [providerId]). For a series episode
 * [seriesId], [seasonNumber], [episodeNumber] and [episodeTitle] are set. [streamKind] tells how
 * the stream was played (source specific), null when unknown. [streamUrl] is "" when the row was
 * read without it. Positions and durations are milliseconds; [lastWatchedAt] is epoch milliseconds.
 */
data class PlaybackHistory(
    val id: Long = 0L,
    val contentId: Long,
    val contentType: ContentType,
    val providerId: Long,
    val title: String,
    val streamUrl: String = "",
    val streamKind: String? = null,
    val posterUrl: String? = null,
    val resumePositionMs: Long = 0L,
    val totalDurationMs: Long = 0L,
    val lastWatchedAt: Long = 0L,
    val watchCount: Int = 1,
    val seriesId: Long? = null,
    val seasonNumber: Int? = null,
    val episodeNumber: Int? = null,
    val episodeTitle: String? = null
)
