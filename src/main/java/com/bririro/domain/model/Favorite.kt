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
