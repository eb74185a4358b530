package com.bririro.app.ui.screens.dashboard

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Surface
import androidx.tv.material3.SurfaceDefaults

import com.bririro.app.ui.design.AppColors

class DashboardStatRowItem(
    private val items: List<String>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        `$this$item`: LazyItemScope,
        index: Int,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        sourceInformation(`$composer`, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Skips the item when neither the scope nor the index changed.
        var `$dirty` = `$changed`
        // Bits 1-2 (mask 6) carry the scope state and bits 4-5 (mask 48) carry the index state.
        // When a field is zero the state is unknown, so the composer compares: 4 or 32 means
        // changed, 2 or 16 means same.
        if ((`$changed` and 6) == 0) {
            `$dirty` = `$dirty` or (if (`$composer`.changed(`$this$item`)) 4 else 2)
        }
        if ((`$changed` and 48) == 0) {
            `$dirty` = `$dirty` or (if (`$composer`.changed(index)) 32 else 16)
        }
        // The body runs unless the masked bits equal 146, the pattern where both scope and index
        // are unchanged. The low bit is passed along separately.
        if (`$composer`.shouldExecute(`$dirty` and 147 != 146, `$dirty` and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    `$dirty`,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            // The index must lie within items, or this throws.
            val label = items[index]
            // Paired with the endReplaceGroup below; both happen only on the executing path.
            `$composer`.startReplaceGroup(-58465797)
            sourceInformation(
                `$composer`,
                "C*344@15774L100,347@15889L285,342@15672L502:DashboardScreen.kt#3uo37b"
            )
            // A 999.dp radius is larger than half the chip height, so the ends render fully round.
            // The fill is AppColors.surface at 64% alpha.
            Surface(
                modifier = null,
                tonalElevation = 0f,
                shape = RoundedCornerShape(999.dp),
                colors = SurfaceDefaults.colors(
                    AppColors.surface.copy(0.64f),
                    0L,
                    `$composer`,
                    (SurfaceDefaults.`$stable` shl 6) or 6,
                    2
                ),
                border = null,
                glow = null,
                content = rememberComposableLambda(
                    836612471,
                    true,
                    DashboardStatRowLabel(label),
                    `$composer`,
                    54
                ) as Function3<BoxScope, Composer, Int, Unit>,
                `$composer`,
                1572864,
                51
            )
            `$composer`.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Nothing changed, so the previous output for this item is reused.
            `$composer`.skipToGroupEnd()
        }
    }
}
