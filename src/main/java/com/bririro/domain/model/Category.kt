package com.bririro.domain.model

/**
 * A category of live channels, movies or series.
 *
 * Virtual categories ([isVirtual]) are made by the app rather than the source: user groups and
 * the fixed entries -999 (favourites) and -998 (recent channels); all channels (-1_000_000) is
 * the app's too, but no group, so it is not virtual.
 * [isAdult] comes from the source; [isUserProtected] is set by the user's parental controls.
 */
data class Category(
    val id: Long,
    val name: String,
    val type: ContentType = ContentType.LIVE,
    val isAdult: Boolean = false,
    val isUserProtected: Boolean = false,
    val isVirtual: Boolean = false
)
