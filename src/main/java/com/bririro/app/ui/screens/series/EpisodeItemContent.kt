/*
 * Renders the list entry at a given index, binding the episode found there into a click callback
 * for EpisodeItem.
 */
package com.bririro.app.ui.screens.series

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.bririro.domain.model.Episode

class EpisodeItemContent(
    private val items: List<Episode>,
    private val onEpisodeClick: (Episode) -> Unit
) {
    
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val episode = items[index]
        // Rebuilt only when the callback or episode changes, so recompositions reuse one lambda.
        val onClick = remember(onEpisodeClick, episode) { { onEpisodeClick(episode) } }
        
        EpisodeItem(
            episode = episode,
            onClick = onClick
        )
    }
}
