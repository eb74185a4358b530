package com.bririro.data.sync

/**
 * Raised when a portal answers a per-channel EPG request with bulk-shaped data; the message names
 * the channel.
 */
internal class StalkerBrokenPerChannelEpgException(channelName: String) : RuntimeException(
    "Stalker portal returned bulk-shaped EPG for per-channel request ($channelName)"
)
