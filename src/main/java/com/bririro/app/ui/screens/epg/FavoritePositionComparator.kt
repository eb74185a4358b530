/*
 * Orders favorites by ascending position, for use wherever a favorites comparator is needed.
 */
package com.bririro.app.ui.screens.epg

import com.bririro.domain.model.Favorite

private class FavoritePositionComparator : Comparator<Favorite> {
    override fun compare(a: Favorite, b: Favorite): Int = compareValues(a.position, b.position)
}
