package com.bririro.domain.model

/**
 * A video-on-demand movie. The text fields the source may leave out are nullable; [rating] is
 * null or 0 when unknown. [tmdbId] links the same title across sources when the source gives it.
 */
data class Movie(
    val id: Long,
    val providerId: Long,
    val name: String,
    val streamUrl: String = "",
    val streamId: Long = 0L,
    val posterUrl: String? = null,
    val backdropUrl: String? = null,
    val categoryId: Long? = null,
    val categoryName: String? = null,
    val rating: Float? = null,
    val year: String? = null,
    val releaseDate: String? = null,
    val duration: String? = null,
    val genre: String? = null,
    val director: String? = null,
    val cast: String? = null,
    val plot: String? = null,
    val youtubeTrailer: String? = null,
    val tmdbId: Long? = null,
    val isFavorite: Boolean = false,
    val isAdult: Boolean = false,
    val isUserProtected: Boolean = false
)
