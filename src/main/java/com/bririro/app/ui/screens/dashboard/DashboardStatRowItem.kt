/*
 * Renders the stat label at a given index as a translucent pill-shaped surface inside a lazy row.
 */
package com.bririro.app.ui.screens.dashboard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Surface
import androidx.tv.material3.SurfaceDefaults

import com.bririro.app.ui.design.AppColors

class DashboardStatRowItem(
    private val items: List<String>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
            val label = items[index]
            // A 999.dp radius exceeds half of any label's height, so the corners clamp into a full
            // pill; the fill is the app surface colour at 64% alpha.
            Surface(
                shape = RoundedCornerShape(999.dp),
                colors = SurfaceDefaults.colors(
                    AppColors.surface.copy(0.64f)
                ),
                content = { DashboardStatLabelContent(label)(this) }
            )
    }
}
