/*
 * Draws one category row in the live TV sidebar as a TV clickable surface and routes its remote
 * keys to the caller. Clicks and long clicks pass straight through, and every focus gain calls
 * onFocused. Right asks the caller to jump into the channel list. Up first tries ordinary focus
 * movement and only then hands off to the category search. The row shows a star when pinned and a
 * locked suffix after the name.
 */
package com.bririro.app.ui.screens.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.bririro.app.R
import com.bririro.app.ui.design.AppColors
import com.bririro.app.ui.interaction.TvClickableSurface
import com.bririro.domain.model.Category

/**
 * One sidebar row: a click selects (or asks for the PIN), a long click opens the options, right
 * jumps into the channels, up past the first row goes to the category search.
 */
@Composable
internal fun CategoryItem(
    category: Category,
    isSelected: Boolean,
    isLocked: Boolean,
    isPinned: Boolean,
    focusRequester: FocusRequester,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onSearchFocus: () -> Boolean,
    onJumpToChannels: () -> Boolean,
    onFocused: () -> Unit
) {
    // Read during composition so the key handler can use it later to try a normal Up move.
    val focusManager = LocalFocusManager.current
    // onFocused runs on each focus gain and never on loss, because the handler checks isFocused.
    TvClickableSurface(
        onClick = onClick,
        onLongClick = onLongClick,
        modifier = Modifier.fillMaxWidth().focusRequester(focusRequester)
            .onFocusChanged { if (it.isFocused) onFocused() }
            .onPreviewKeyEvent { event ->
                when {
                    // Key-up and other event types return false, so only the press is acted on and
                    // the release passes through.
                    event.type != KeyEventType.KeyDown -> false
                    // Right is consumed only when onJumpToChannels returns true; a false return
                    // lets normal focus search move right.
                    event.key == Key.DirectionRight -> onJumpToChannels()
                    // || short-circuits, so onSearchFocus runs only when nothing focusable sits
                    // above this row, as on the first row; either true result consumes the key.
                    event.key == Key.DirectionUp -> focusManager.moveFocus(FocusDirection.Up) || onSearchFocus()
                    else -> false
                }
            },
        colors = ClickableSurfaceDefaults.colors(
            containerColor = if (isSelected) AppColors.brandMuted else AppColors.surface,
            focusedContainerColor = AppColors.surfaceEmphasis
        )
    ) {
        Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // A null content description marks the star as decorative, so accessibility services
            // skip it.
            if (isPinned) Icon(Icons.Default.Star, contentDescription = null, tint = AppColors.warning)
            // A locked category keeps its name and gains the short locked label after a middle
            // dot.
            Text(
                if (isLocked) "${category.name} · ${stringResource(R.string.home_locked_short)}" else category.name,
                color = AppColors.textPrimary,
                style = MaterialTheme.typography.titleSmall
            )
        }
    }
}
