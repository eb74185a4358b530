/*
 * Renders the season entry at a given index, marks it selected when it equals the current season,
 * and binds it into a click callback for SeasonChip.
 */
package com.bririro.app.ui.screens.series

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.bririro.domain.model.Season

class SeasonItemContent(
    private val items: List<Season>,
    private val selectedSeason: Season?,
    private val onSeasonSelected: (Season) -> Unit
) {
    
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val season = items[index]
        // Uses equals, so a null selectedSeason leaves every season unselected.
        val isSelected = season == selectedSeason
        val onClick = remember(onSeasonSelected, season) { { onSeasonSelected(season) } }
        
        SeasonChip(
            season = season,
            isSelected = isSelected,
            onClick = onClick
        )
    }
}
