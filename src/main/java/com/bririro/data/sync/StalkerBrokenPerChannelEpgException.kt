package com.bririro.data.sync

/**
 * Visible only in this file; the message names the channel.
 */
private class StalkerBrokenPerChannelEpgException(channelName: String) : RuntimeException(
    "Stalker portal returned bulk-shaped EPG for per-channel request ($channelName)"
)
