package com.bririro.app.navigation

/** What the player needs to open one item: its stream and, for an episode, where it sits. */
data class PlayerNavigationRequest(
    val streamUrl: String,
    val title: String,
    val contentId: Long,
    val providerId: Long,
    val contentType: String,
    val posterUrl: String? = null,
    val seriesId: Long? = null,
    val seasonNumber: Int? = null,
    val episodeNumber: Int? = null
)
