package com.bririro.domain.model

/**
 * Which guide a channel uses. With [epgSourceId] null the channel uses its own source's guide
 * under [epgChannelId]; otherwise the guide channel [epgChannelId] of that EPG source.
 * [isManualOverride] is true when the user chose it.
 */
data class ChannelEpgMapping(
    val providerId: Long,
    val channelId: Long,
    val epgSourceId: Long? = null,
    val epgChannelId: String? = null,
    val isManualOverride: Boolean = false
)

/**
 * A guide channel of an EPG source that a channel can be mapped to.
 */
data class EpgOverrideCandidate(
    val epgSourceId: Long,
    val epgSourceName: String,
    val epgChannelId: String,
    val displayName: String,
    val iconUrl: String? = null
)
