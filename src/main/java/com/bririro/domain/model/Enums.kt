/*
 * Holds the fixed option sets for content kinds, list and library order, library filters and
 * player output. Because ContentType names are stored as text, renaming one of its constants would
 * stop it matching rows already saved.
 */
package com.bririro.domain.model

/**
 * The kind of a content item. The name is stored as text (e.g. playback_history.contentType
 * holds 'MOVIE', 'SERIES'). SERIES is a whole series; SERIES_EPISODE one episode of it.
 */
enum class ContentType {
    LIVE,
    MOVIE,
    SERIES,
    /**
     * Episodes get a kind of their own, so history can tell an episode row from a whole-series
     * row.
     */
    SERIES_EPISODE
}

/** The order of categories in a list. MANUAL is the user's own order. */
enum class CategorySortMode {
    DEFAULT,
    TITLE_ASC,
    TITLE_DESC,
    MANUAL
}

/** The order of a movie or series library. DEFAULT is the source's order. */
enum class LibrarySortBy {
    DEFAULT,
    TITLE,
    RELEASE_DATE,
    RATING,
    RECENTLY_WATCHED
}

/** Which items a movie or series library shows. */
enum class LibraryFilterType {
    ALL,
    FAVORITES,
    IN_PROGRESS,
    UNWATCHED
}

/** Which video decoders the player uses. */
enum class DecoderMode {
    AUTO,
    HARDWARE,
    SOFTWARE
}

/** Which view the player renders into. */
enum class PlayerSurfaceMode {
    AUTO,
    SURFACE_VIEW,
    TEXTURE_VIEW
}

/** How audio leaves the device: decoded to PCM, or passed through to the receiver. */
enum class AudioOutputPreference {
    AUTO,
    PCM,
    PASSTHROUGH
}

/** The HTTP version used for movie and episode streams. */
enum class VodHttpProtocolMode {
    AUTO,
    HTTP_1_1,
    HTTP_2
}
