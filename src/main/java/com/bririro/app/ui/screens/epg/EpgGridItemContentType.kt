/*
 * Gives a lazy list a content type for each row index; every index yields null, so all rows share
 * one type.
 */
package com.bririro.app.ui.screens.epg

import com.bririro.domain.model.Channel

internal class EpgGridItemContentType(
    private val items: List<Channel>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
