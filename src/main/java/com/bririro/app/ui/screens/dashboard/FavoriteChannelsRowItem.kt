package com.bririro.app.ui.screens.dashboard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.bririro.domain.model.Channel

class FavoriteChannelsRowItem(
    private val items: List<Channel>,
    private val onChannelClick: (Channel) -> Unit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        `$this$items`: LazyItemScope,
        index: Int,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        sourceInformation(`$composer`, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Skips the item when neither the scope nor the index changed.
        var `$dirty` = `$changed`
        // Mask 6 covers the scope state and mask 48 the index state. Zero means unknown, and the
        // composer decides.
        if ((`$changed` and 6) == 0) {
            `$dirty` = `$dirty` or (if (`$composer`.changed(`$this$items`)) 4 else 2)
        }
        if ((`$changed` and 48) == 0) {
            `$dirty` = `$dirty` or (if (`$composer`.changed(index)) 32 else 16)
        }
        // 146 is the both-unchanged pattern; any other masked value runs the body.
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
            val channel = items[index]
            `$composer`.startReplaceGroup(939803827)
            sourceInformation(`$composer`, "C*866@34489L27,864@34395L139:DashboardScreen.kt#3uo37b")
            sourceInformationMarkerStart(`$composer`, -385322848, "CC(remember):DashboardScreen.kt#9igjgp")
            // The click handler is rebuilt only when the callback or the channel changes.
            val invalid = `$composer`.changed(onChannelClick) or `$composer`.changedInstance(channel)
            var remembered = `$composer`.rememberedValue()
            // Composer.Empty means nothing is stored yet, as on the first composition, so a
            // handler is created anyway.
            if (invalid || remembered == Composer.Empty) {
                remembered = FavoriteChannelsRowClick(onChannelClick, channel)
                `$composer`.updateRememberedValue(remembered)
            }
            val onClickProv = remembered as () -> Unit
            sourceInformationMarkerEnd(`$composer`)
            FavoriteChannelLogoCard(
                channel = channel,
                onClick = onClickProv,
                `$composer`,
                0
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
