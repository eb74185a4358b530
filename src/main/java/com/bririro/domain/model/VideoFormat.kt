/*
 * Describes the playing video's format as PlayerEngine fills it from media3, with unknown fields
 * left at zero or null.
 */
package com.bririro.domain.model

/**
 * The format of the video being played. All zero / null while nothing is known ([isEmpty]).
 * [bitrate] is bits per second; [frameRate] frames per second.
 */
data class VideoFormat(
    val width: Int = 0,
    val height: Int = 0,
    val frameRate: Float = 0f,
    val codec: String? = null,
    val mimeType: String? = null,
    val bitrate: Int = 0
) {
    /**
     * frameRate is not checked here, so a format that knows only its frame rate still counts as
     * empty.
     */
    val isEmpty: Boolean
        get() = width <= 0 && height <= 0 && codec == null && mimeType == null && bitrate <= 0

    /** "4K", "1080p", "720p", …; "" when the height is unknown. */
    val resolutionLabel: String
        get() = when {
            height >= 2160 -> "4K"
            height > 0 -> "${height}p"
            else -> ""
        }
}
