/*
 * Formats a millisecond position, negatives as zero: 3,725,000 ms gives "1:02:05" and 65,000 ms
 * gives "1:05".
 */
package com.bririro.app.util

/** A playback position as "m:ss", or "h:mm:ss" from one hour on. */
fun formatPositionMs(positionMs: Long): String {
    val seconds = positionMs.coerceAtLeast(0L) / 1000
    val (h, m, s) = Triple(seconds / 3600, seconds / 60 % 60, seconds % 60)
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}
