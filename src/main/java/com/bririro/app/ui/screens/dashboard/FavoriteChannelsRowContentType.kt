/*
 * Maps a lazy-list index to a content type by applying the channel-based lambda to that index's
 * channel.
 */
package com.bririro.app.ui.screens.dashboard

import com.bririro.domain.model.Channel

class FavoriteChannelsRowContentType(
    private val contentType: (Channel) -> Any?,
    private val items: List<Channel>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
