/*
 * Orders channels by name through compareValues, using the names' natural ordering.
 */
package com.bririro.app.ui.screens.home

internal object ChannelNameComparator : Comparator<com.bririro.domain.model.Channel> {
    override fun compare(a: com.bririro.domain.model.Channel, b: com.bririro.domain.model.Channel): Int =
        compareValues(a.name, b.name)
}
