package com.bririro.domain.model

/**
 * A live TV channel of one source.
 *
 * [categoryId] is null when the source gives the channel no category. [number] is 0 when the
 * channel has no number. [epgChannelId] is the guide key the programs table uses as its channelId.
 * [variants] holds the other streams grouped under this channel (other qualities or sources of
 * the same channel); it is empty for an ungrouped channel. [errorCount] counts failed plays and is
 * reset once the channel plays.
 */
data class Channel(
    val id: Long,
    val providerId: Long,
    val name: String,
    val streamUrl: String = "",
    val logoUrl: String? = null,
    val categoryId: Long? = null,
    val categoryName: String? = null,
    val number: Int = 0,
    val epgChannelId: String? = null,
    val streamId: Long = 0L,
    val catchUpSupported: Boolean = false,
    val catchUpDays: Int = 0,
    val isFavorite: Boolean = false,
    val isAdult: Boolean = false,
    val isUserProtected: Boolean = false,
    val errorCount: Int = 0,
    val variants: List<Channel> = emptyList()
)
