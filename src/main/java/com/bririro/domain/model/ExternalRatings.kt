package com.bririro.domain.model

/**
 * Ratings of a title from outside the source, as display text (e.g. "7.8/10", "91%").
 * A rating that could not be found is null.
 */
data class ExternalRatings(
    val imdbRating: String? = null,
    val rottenTomatoesRating: String? = null,
    val metacriticRating: String? = null
)
