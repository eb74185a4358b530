/*
 * Gives lazy-row keys by index through a per-channel key lambda, so keys follow channels rather
 * than positions.
 */
package com.bririro.app.ui.screens.dashboard

import com.bririro.domain.model.Channel

class FavoriteChannelsRowKey(
    private val key: (Channel) -> Any,
    private val items: List<Channel>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
