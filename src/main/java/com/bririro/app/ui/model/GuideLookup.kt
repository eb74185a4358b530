package com.bririro.app.ui.model

import com.bririro.domain.model.Channel

/** The key a channel's programs are stored under (its guide channel id), null when it has none. */
fun Channel.guideLookupKey(): String? = epgChannelId?.takeIf { it.isNotBlank() }

/** These channels in the order of [ids] (a channel's raw id is its row id); unknown ids are skipped. */
fun List<Channel>.orderedByRequestedRawIds(ids: List<Long>): List<Channel> {
    val byId = associateBy { it.id }
    return ids.mapNotNull { byId[it] }
}
