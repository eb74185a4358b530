/*
 * Draws a horizontally scrolling row of pill-shaped chips for a TV interface, with an optional
 * title and subtitle above it. ChipRowSection renders ChipRowItem values, and SelectionChipRow
 * turns SelectionChip values plus one key callback into those items and passes them on. Selection
 * is only visual: a chip is highlighted when its key equals selectedKey, and the row keeps no
 * selection state, so the caller must supply a new selectedKey after a chip's onClick. Clicking a
 * chip plays a select sound, and a chip newly gaining focus plays a navigate sound.
 */
package com.bririro.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.bririro.app.ui.design.FocusSpec
import com.bririro.app.ui.interaction.mouseClickable
import com.bririro.app.ui.interaction.rememberTvInteractionSounds
import com.bririro.app.ui.theme.focusBorder
import com.bririro.app.ui.theme.onSurface
import com.bririro.app.ui.theme.onSurfaceDim
import com.bririro.app.ui.theme.primary
import com.bririro.app.ui.theme.surfaceElevated
import com.bririro.app.ui.theme.surfaceHighlight

@Composable
fun ChipRowSection(
    chips: List<ChipRowItem>,
    selectedKey: String?,
    modifier: Modifier = Modifier,
    title: String? = null,
    subtitle: String? = null,
    titlePadding: Int = 24,
    contentPadding: PaddingValues = PaddingValues(horizontal = 24.dp),
    chipHorizontalPadding: Int = 16,
    supportingTextStyle: TextStyle = MaterialTheme.typography.bodySmall,
    supportingTextMaxLines: Int = Int.MAX_VALUE,
    focusedContainerBoostWhenSelected: Boolean = false,
) {
    // An empty list renders nothing at all, including the title and subtitle.
    if (chips.isEmpty()) return
    val soundEvents = rememberTvInteractionSounds()

    Column(modifier = modifier.fillMaxWidth().padding(vertical = 6.dp).suppressParentVerticalScroll()) {
        // Blank titles are skipped as well as null ones, so a whitespace-only title leaves no
        // empty text line.
        if (title != null && title.isNotBlank()) {
            Text(
                text = title,
                style = MaterialTheme.typography.labelMedium,
                color = onSurfaceDim,
                modifier = Modifier.padding(horizontal = titlePadding.dp)
            )
        }
        if (subtitle != null && subtitle.isNotBlank()) {
            Text(
                text = subtitle,
                style = MaterialTheme.typography.bodySmall,
                color = onSurfaceDim,
                modifier = Modifier
                    .padding(horizontal = titlePadding.dp, vertical = 2.dp)
            )
        }
        LazyRow(
            contentPadding = contentPadding,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Item keys come from chip.key, and Compose lazy lists throw on duplicate keys, so
            // every chip key in the list must be unique; the single content type lets every chip
            // reuse any other chip's composition.
            items(
                count = chips.size,
                key = { index -> chips[index].key },
                contentType = { "selection_chip" }
            ) { index ->
                val chip = chips[index]
                // If selectedKey is null, no chip with a non-null key counts as selected.
                val selected = chip.key == selectedKey
                // Keyed on chip.key so that a slot showing a different chip starts with fresh
                // focus memory instead of inheriting the previous chip's.
                var hadFocus by remember(chip.key) { mutableStateOf(false) }
                // The same requester is attached to the chip and passed to mouseClickable.
                val chipFocusRequester = remember(chip.key) { FocusRequester() }
                // The Surface click and the mouse click each play the select sound and call
                // chip.onClick, so any change to one path should be made to both. A focused scale
                // of 1 keeps the chip from growing, so the focus border alone marks focus.
                Surface(
                    onClick = {
                        soundEvents.playSelect()
                        chip.onClick()
                    },
                    modifier = Modifier
                        .focusRequester(chipFocusRequester)
                        .mouseClickable(
                            focusRequester = chipFocusRequester,
                            onClick = {
                                soundEvents.playSelect()
                                chip.onClick()
                            }
                        )
                        .onFocusChanged { focusState ->
                            // Play the navigate sound only when focus is newly gained
                            if (focusState.isFocused && !hadFocus) {
                                // Focus callbacks can repeat while the chip stays focused, and
                                // comparing with hadFocus limits the sound to the false-to-true
                                // transition: gain focus, one sound; a repeated focused callback,
                                // none.
                                soundEvents.playNavigate()
                            }
                            // Recording the state after the check also resets it on blur, so the
                            // next refocus plays again.
                            hadFocus = focusState.isFocused
                        },
                    shape = ClickableSurfaceDefaults.shape(shape = RoundedCornerShape(999.dp)),
                    colors = ClickableSurfaceDefaults.colors(
                        containerColor = if (selected) primary.copy(alpha = 0.18f) else surfaceElevated,
                        contentColor = if (selected) primary else onSurface,
                        focusedContainerColor = if (selected && focusedContainerBoostWhenSelected) {
                            // Applies only when the chip is selected and the caller asks for it,
                            // raising the tint from 0.18 unfocused to 0.28 focused.
                            primary.copy(alpha = 0.28f)
                        } else {
                            // Without the boost, a focused selected chip looks the same as a
                            // focused unselected one.
                            surfaceHighlight
                        },
                        focusedContentColor = onSurface
                    ),
                    scale = ClickableSurfaceDefaults.scale(focusedScale = 1f),
                    border = ClickableSurfaceDefaults.border(
                        focusedBorder = Border(
                            border = BorderStroke(width = FocusSpec.borderWidth, color = focusBorder),
                            shape = RoundedCornerShape(999.dp)
                        )
                    )
                ) {
                    // Horizontal padding is taken in plain Int units and converted to dp here.
                    Column(
                        modifier = Modifier.padding(
                            horizontal = chipHorizontalPadding.dp,
                            vertical = 10.dp
                        ),
                        verticalArrangement = Arrangement.spacedBy(2.dp)
                    ) {
                        // The label always stays on one line and ends with an ellipsis, while the
                        // supporting text wraps without limit by default.
                        Text(
                            text = chip.label,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.labelLarge
                        )
                        // Null or blank supporting text is omitted so that the chip keeps
                        // single-line height.
                        if (!chip.supportingText.isNullOrBlank()) {
                            Text(
                                text = chip.supportingText,
                                color = onSurfaceDim,
                                style = supportingTextStyle,
                                maxLines = supportingTextMaxLines,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Adapts SelectionChip data to ChipRowSection, using default styling for everything other than the
 * title, subtitle, padding and modifier.
 */
@Composable
fun SelectionChipRow(
    title: String,
    chips: List<SelectionChip>,
    selectedKey: String?,
    onChipSelected: (String) -> Unit,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    contentPadding: PaddingValues = PaddingValues(horizontal = 24.dp),
) {
    // The list is rebuilt on each recomposition, but each onClick lambda is remembered against the
    // callback and the chip, so it stays the same instance while both are unchanged.
    ChipRowSection(
        chips = chips.map { chip ->
            ChipRowItem(
                key = chip.key,
                label = chip.label,
                supportingText = chip.supportingText,
                onClick = remember(onChipSelected, chip) { { onChipSelected(chip.key) } }
            )
        },
        selectedKey = selectedKey,
        title = title,
        subtitle = subtitle,
        modifier = modifier,
        contentPadding = contentPadding
    )
}
