/*
 * Makes a lazy list key for a row by passing its index and its channel from items to the supplied
 * key function.
 */
package com.bririro.app.ui.screens.epg

import com.bririro.domain.model.Channel

internal class EpgGridItemKey(
    private val key: (Int, Channel) -> Any,
    private val items: List<Channel>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
