/*
 * Holds the timeshift setting and the state the engine reports. depthMs converts minutes to ms,
 * e.g. 30 becomes 1,800,000, the back buffer prepare asks for.
 */
package com.bririro.player.timeshift

/** Whether live playback keeps a pause buffer, and how deep it is (minutes, as the setting). */
data class TimeshiftConfig(val enabled: Boolean, val depthMinutes: Int) {
    val depthMs: Int get() = depthMinutes * 60_000
}

/** What the engine reports about live timeshift: [available] when it buffers this stream. */
data class LiveTimeshiftState(val available: Boolean = false, val depthMs: Int = 0, val behindLiveMs: Long = 0L)
