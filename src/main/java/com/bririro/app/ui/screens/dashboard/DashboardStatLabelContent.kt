package com.bririro.app.ui.screens.dashboard

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.TextKt

import com.bririro.app.ui.design.AppColors

import kotlin.jvm.functions.Function3

// Label text shown inside a stat chip surface.
internal class DashboardStatLabelContent(private val statLabel: String) : Function3<BoxScope, Composer, Int, Unit> {
    override fun invoke(surfaceScope: BoxScope, composer: Composer, changedFlags: Int) {
        ComposerKt.sourceInformation(composer, "C350@15993L10,348@15907L253:DashboardScreen.kt#3uo37b")
        // The body is skipped only when the masked flags equal 16 and bit 1 is not set. Any other
        // value recomposes the label.
        if (composer.shouldExecute((changedFlags and 17) != 16, changedFlags and 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(836612471, changedFlags, -1, "com.bririro.app.ui.screens.dashboard.DashboardStatRow.<anonymous>.<anonymous>.<anonymous>.<anonymous> (DashboardScreen.kt:348)")
            }
            val labelLarge = MaterialTheme.INSTANCE.getTypography(composer, MaterialTheme.`$stable`).getLabelLarge()
            val textPrimary = AppColors.INSTANCE.getTextPrimary_0d7_KjU()
            // The padding is 14 dp horizontal and 10 dp vertical around the label inside the chip.
            val modifier = PaddingKt.padding_VpY3zN4(Modifier, Dp.constructor_impl(14f), Dp.constructor_impl(10f))
            // Style comes from labelLarge and color is set to TextPrimary. All other text
            // parameters keep their defaults.
            TextKt.Text__4IGK_g(statLabel, modifier, textPrimary, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, labelLarge, composer, 432, 0, 65528)
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
