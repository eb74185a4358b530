/*
 * Favourites and user-group items share one row type and differ only in groupId. inFavoriteOrder
 * sorts any list by those rows' positions.
 */
package com.bririro.domain.model

/**
 * An item in the favourites ([groupId] null) or in a user group ([groupId] = the group's id; the
 * group shows as the virtual category -groupId). [position] orders the items of one list;
 * [addedAt] is epoch milliseconds.
 */
data class Favorite(
    val id: Long = 0L,
    val providerId: Long,
    val contentId: Long,
    val contentType: ContentType,
    val position: Int = 0,
    val groupId: Long? = null,
    val addedAt: Long = 0L
)

/** These items in the order of [favorites] (their positions); items not among them come last. */
fun <T> List<T>.inFavoriteOrder(favorites: List<Favorite>, id: (T) -> Long): List<T> {
    /**
     * If two favourites share a contentId, the later one's position wins.
     */
    val positions = favorites.associate { it.contentId to it.position }
    /**
     * sortedBy is stable. Positions {7→1, 3→0} order [7, 5, 3] as [3, 7, 5], with 5 last.
     */
    return sortedBy { positions[id(it)] ?: Int.MAX_VALUE }
}
