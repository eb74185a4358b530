/*
 * Builds a timeshift configuration from an enabled flag and a depth, passing both through
 * unchanged.
 */
package com.bririro.app.ui.screens.player

import com.bririro.player.timeshift.TimeshiftConfig

class TimeshiftConfigCombiner {
    suspend operator fun invoke(enabled: Boolean, depth: Int): TimeshiftConfig {
        return TimeshiftConfig(enabled, depth)
    }
}
