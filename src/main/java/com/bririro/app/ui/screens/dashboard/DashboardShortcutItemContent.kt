package com.bririro.app.ui.screens.dashboard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt

import kotlin.jvm.functions.Function4

/**
 * Draws one live shortcut card per lazy-list index, with a click handler remembered for each item.
 */
class DashboardShortcutItemContent(private val items: List<DashboardLiveShortcut>, private val onShortcutClick: (DashboardLiveShortcut) -> Unit) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changedFlags: Int) {
        ComposerKt.sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty: Int
        if ((changedFlags and 6) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changedFlags
        } else {
            dirty = changedFlags
        }
        if ((changedFlags and 48) == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // This uses the same skip rule as the home items: unchanged scope (2) and unchanged index
        // (16) must give 146 under mask 147.
        if (composer.shouldExecute((dirty and 147) != 146, dirty and 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            val shortcut = items[index]
            composer.startReplaceGroup(1178068121)
            ComposerKt.sourceInformation(composer, "C*394@17353L29,392@17259L141:DashboardScreen.kt#3uo37b")
            ComposerKt.sourceInformationMarkerStart(composer, 730741754, "CC(remember):DashboardScreen.kt#9igjgp")
            // The handler is rebuilt when the shortcut at this index changes as well as the
            // callback. Otherwise a reused slot would click through to the shortcut it showed
            // before.
            val invalid = composer.changed(onShortcutClick) or composer.changed(shortcut)
            var click = composer.rememberedValue()
            if (invalid || click == Composer.Empty) {
                click = ShortcutClick(onShortcutClick, shortcut)
                composer.updateRememberedValue(click)
            }
            ComposerKt.sourceInformationMarkerEnd(composer)
            // The remembered handler already captures the shortcut, so the card gets a no-argument
            // click.
            DashboardScreenKt.DashboardShortcutCard(shortcut, click as () -> Unit, composer, 0)
            composer.endReplaceGroup()
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
