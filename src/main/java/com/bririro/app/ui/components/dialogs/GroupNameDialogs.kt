/*
 * Provides the create and rename dialogs for groups, both built on PremiumDialog with a shared
 * GroupNameField. Each dialog owns its name state and hands that same MutableState to the field,
 * which writes every edit into it. The footer buttons read the state when pressed. Create trims
 * the name and blocks blank names, while rename passes the text as typed.
 */
package com.bririro.app.ui.components.dialogs

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.Text
import com.bririro.app.R
import com.bririro.app.ui.design.AppColors

/** Names a new group; Create stays off while the name is blank. */
@Composable
fun CreateGroupDialog(onDismiss: () -> Unit, onCreate: (String) -> Unit) {
    // Starts empty each time the dialog enters composition, and survives recomposition while it
    // stays open.
    val name = remember { mutableStateOf("") }
    PremiumDialog(
        title = stringResource(R.string.add_group_create_new),
        onDismissRequest = onDismiss,
        heightFraction = null,
        content = { GroupNameField(name) { ComposableSingletonsCreateGroupDialog.createGroupNameHintLambda() } },
        footer = {
            Button(onClick = onDismiss, content = ComposableSingletonsCreateGroupDialog.createGroupCancelLambda)
            Button(
                onClick = { onCreate(name.value.trim()) },
                enabled = name.value.isNotBlank(),
                content = ComposableSingletonsCreateGroupDialog.createGroupCreateLambda
            )
        }
    )
}

/** Renames a group; [errorMessage] shows under the field. */
@Composable
fun RenameGroupDialog(currentName: String, errorMessage: String?, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    // remember has no key, so the field takes currentName only once. A later currentName doesn't
    // overwrite what was typed.
    val name = remember { mutableStateOf(currentName) }
    PremiumDialog(
        title = stringResource(R.string.category_options_rename),
        onDismissRequest = onDismiss,
        heightFraction = null,
        content = {
            GroupNameField(name) { Text(stringResource(R.string.add_group_name_hint), color = AppColors.textTertiary) }
            errorMessage?.let { Text(it, color = AppColors.live) }
        },
        footer = {
            PremiumDialogFooterButton(label = stringResource(R.string.add_group_cancel), onClick = onDismiss)
            PremiumDialogFooterButton(label = stringResource(R.string.category_options_rename), onClick = { onConfirm(name.value) }, isBrand = true)
        }
    )
}

@Composable
private fun GroupNameField(name: MutableState<String>, hint: @Composable () -> Unit) {
    // Delegating to the caller's state makes each edit visible to the dialog's buttons.
    var value by name
    // The hint text doubles as the field's accessibility description, so the field keeps a label
    // while the hint is hidden.
    val label = stringResource(R.string.add_group_name_hint)
    BasicTextField(
        value = value,
        onValueChange = { value = it },
        singleLine = true,
        textStyle = TextStyle(color = AppColors.textPrimary, fontSize = 20.sp),
        cursorBrush = SolidColor(AppColors.brand),
        modifier = Modifier.fillMaxWidth().semantics { contentDescription = label }
            .background(AppColors.surfaceEmphasis, RoundedCornerShape(12.dp)).padding(16.dp),
        decorationBox = { inner -> Box { if (value.isEmpty()) hint(); inner() } }
    )
}
