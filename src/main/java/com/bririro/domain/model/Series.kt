package com.bririro.domain.model

/**
 * A series of one source. Its seasons and episodes are loaded on demand ([Season], [Episode]).
 * [lastModified] is the source's last update time in epoch milliseconds, 0 when unknown.
 */
data class Series(
    val id: Long,
    val providerId: Long,
    val name: String,
    val seriesId: Long = 0L,
    val posterUrl: String? = null,
    val backdropUrl: String? = null,
    val categoryId: Long? = null,
    val categoryName: String? = null,
    val rating: Float? = null,
    val releaseDate: String? = null,
    val genre: String? = null,
    val director: String? = null,
    val cast: String? = null,
    val plot: String? = null,
    val youtubeTrailer: String? = null,
    val tmdbId: Long? = null,
    val lastModified: Long = 0L,
    val isFavorite: Boolean = false,
    val isAdult: Boolean = false,
    val isUserProtected: Boolean = false
)

/**
 * One season of a series with its episodes.
 */
data class Season(
    val seasonNumber: Int,
    val name: String,
    val coverUrl: String? = null,
    val episodes: List<Episode> = emptyList()
)

/**
 * One episode. [plot] is never null; an episode without a plot has "".
 */
data class Episode(
    val id: Long,
    val seriesId: Long,
    val providerId: Long,
    val seasonNumber: Int,
    val episodeNumber: Int,
    val title: String,
    val plot: String = "",
    val streamUrl: String = "",
    val coverUrl: String? = null,
    val duration: String? = null,
    val releaseDate: String? = null
)
