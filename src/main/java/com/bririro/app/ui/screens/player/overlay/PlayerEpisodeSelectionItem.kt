/*
 * Renders one row of the player's episode list as a clickable TV surface. It reads its episode
 * from items by index and reports clicks through onSelectEpisode. The row that should take focus
 * on entry carries episodeEntryFocusRequester, and the first row sends upward navigation to the
 * season selector through selectedSeasonFocusRequester. The episode matching currentEpisodeId gets
 * brand-tinted colors.
 */
package com.bririro.app.ui.screens.player.overlay

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text

import com.bririro.app.ui.design.AppColors
import com.bririro.app.ui.interaction.TvClickableSurface
import com.bririro.domain.model.Episode

@Composable
fun LazyItemScope.PlayerEpisodeSelectionItem(
    items: List<Episode>,
    currentEpisodeId: Long,
    selectedEpisode: Episode?,
    episodeEntryFocusRequester: FocusRequester,
    selectedSeasonFocusRequester: FocusRequester,
    onSelectEpisode: (Episode) -> Unit,
    index: Int,
) {
    // Indexing is unchecked, so index must lie within items or get throws
    // IndexOutOfBoundsException.
    val episode = items.get(index)
    val isCurrent = episode.id == currentEpisodeId
    TvClickableSurface(
        onClick = { onSelectEpisode(episode) },
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if ((selectedEpisode == null && index == 0) ||
                    (selectedEpisode != null && episode.id == selectedEpisode.id)
                ) {
                    // The entry requester goes to the selected episode's row, or to row 0 while
                    // nothing is selected; if the selected episode's id matches no row in items,
                    // no row carries it.
                    Modifier.focusRequester(episodeEntryFocusRequester)
                } else {
                    Modifier
                },
            )
            .focusProperties {
                // Only row 0 overrides up, so pressing up from the top row moves focus to the
                // selected season; other rows keep default vertical movement.
                if (index == 0) {
                    up = selectedSeasonFocusRequester
                }
            },
        shape = ClickableSurfaceDefaults.shape(
            shape = RoundedCornerShape(16.dp),
        ),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = if (isCurrent) {
                // The playing episode uses the muted brand fill and a brand border; other rows use
                // the elevated surface and outline.
                AppColors.brandMuted.copy(alpha = 0.62f)
            } else {
                AppColors.surfaceElevated.copy(alpha = 0.44f)
            },
            focusedContainerColor = AppColors.surface.copy(alpha = 0.74f),
        ),
        border = ClickableSurfaceDefaults.border(
            border = Border(
                border = BorderStroke(
                    1.dp,
                    if (isCurrent) AppColors.brand else AppColors.outline,
                ),
            ),
            focusedBorder = Border(
                border = BorderStroke(2.dp, AppColors.focus),
            ),
        ),
        scale = ClickableSurfaceDefaults.scale(
            focusedScale = 1f,
        ),
        content = {
            Column(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // For example, episodeNumber 3 and title "Pilot" give "E3  Pilot", with two
                // spaces.
                Text(
                    text = "E${episode.episodeNumber}  ${episode.title}",
                    style = MaterialTheme.typography.titleSmall,
                )
                // A blank plot skips the second Text instead of leaving an empty line.
                if (episode.plot.isNotBlank()) {
                    Text(
                        text = episode.plot,
                        color = AppColors.textTertiary,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
    )
}
