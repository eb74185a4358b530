/*
 * Reads a completion fraction out of free-text sync progress messages.
 */
package com.bririro.app.ui.components

/**
 * The share done that a sync progress message states, 0f..1f: "42%" or "3/10"; null when it
 * states none.
 */
fun extractProgressFraction(message: String): Float? {
    // A percentage wins over a count: "3/10 (45%)" gives 0.45, and "120%" is capped at 1f.
    Regex("""(\d+(?:\.\d+)?)\s*%""").find(message)?.let { return (it.groupValues[1].toFloat() / 100f).coerceIn(0f, 1f) }
    val (done, total) = Regex("""(\d+)\s*/\s*(\d+)""").find(message)?.destructured ?: return null
    // A zero total gives null, so "0/0" reports no progress.
    return total.toFloat().takeIf { it > 0f }?.let { (done.toFloat() / it).coerceIn(0f, 1f) }
}
