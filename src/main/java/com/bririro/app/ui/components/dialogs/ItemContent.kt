/*
 * Draws one category row with the name on the left and a toggle button on the right. The button's
 * label, colors and action follow whether the category's id appears in memberOfGroups. The
 * composable only picks which caller callback to run. The caller owns the membership list, so the
 * row switches from add to remove only after it passes in an updated list. Focus is tracked in
 * local state and restyles the button.
 */
package com.bririro.app.ui.components.dialogs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.bririro.app.R
import com.bririro.app.ui.design.AppColors
import com.bririro.app.ui.interaction.mouseClickable
import com.bririro.domain.model.Category

/**
 * Renders one category row of the group list with a button that
 * adds the item to or removes it from that group.
 */
@Composable
fun ItemContent(
    scope: LazyItemScope,
    index: Int,
    items: List<Category>,
    memberOfGroups: List<Long>,
    safeRemoveFromGroup: (Category) -> Unit,
    safeAddToGroup: (Category) -> Unit
) {
    // Throws if index lies outside items, so the caller must pass an index taken from the same
    // list.
    val category = items[index]
    // Linear search by id: for example, id 7 with memberOfGroups [3, 7] gives true, so the button
    // removes.
    val isMember = memberOfGroups.contains(category.id)
    // Per-row state, kept across recompositions and starting unfocused, drives all the focus
    // styling below.
    var isFocused by remember { mutableStateOf(false) }

    // Keyed on membership, category and both callbacks, so a click after any of them changes runs
    // the current choice rather than a stale one. The button's onClick and mouseClickable share
    // this lambda.
    val onToggle = remember(isMember, safeRemoveFromGroup, category, safeAddToGroup) { { if (isMember) { safeRemoveFromGroup(category) } else { safeAddToGroup(category) } } }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = category.name,
            style = MaterialTheme.typography.bodyMedium,
            color = AppColors.textPrimary,
            modifier = Modifier.weight(1f)
        )

        // Container color checks focus first, then membership, and the border has zero width when
        // the button is unfocused.
        Button(
            onClick = onToggle,
            modifier = Modifier
                .background(
                    color = if (isFocused) AppColors.focus else Color.Transparent,
                    shape = CircleShape
                )
                .onFocusChanged { isFocused = it.isFocused }
                .border(
                    width = if (isFocused) 3.dp else 0.dp,
                    color = if (isFocused) AppColors.focus else Color.Transparent,
                    shape = CircleShape
                )
                .mouseClickable(onClick = onToggle),
            colors = ButtonDefaults.colors(
                containerColor = if (isFocused) AppColors.focus else if (isMember) AppColors.live.copy(alpha = 0.2f) else AppColors.brandMuted.copy(alpha = 0.4f),
                contentColor = if (isFocused) Color.Black else AppColors.textPrimary
            )
        ) {
            Text(if (isMember) stringResource(R.string.add_group_remove_btn) else stringResource(R.string.add_group_add_btn))
        }
    }
}
