package com.bririro.domain.model

/**
 * One guide entry. [channelId] is the guide channel key (a channel's epgChannelId), not a
 * channel row id. Times are epoch milliseconds; a program is on air while startTime <= now < endTime.
 */
data class Program(
    val id: Long = 0L,
    val providerId: Long,
    val channelId: String,
    val title: String,
    val description: String = "",
    val startTime: Long,
    val endTime: Long
)
