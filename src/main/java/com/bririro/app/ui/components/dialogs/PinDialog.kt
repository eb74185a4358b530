/*
 * Shows the parental PIN prompt: a masked, digits-only field in a PremiumDialog, with cancel and
 * confirm buttons. The typed PIN lives only in this composable's state and leaves it through
 * onConfirm. Checking the PIN and supplying errorMessage are left to the caller, which redraws the
 * dialog with the message.
 */
package com.bririro.app.ui.components.dialogs

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.bririro.app.R
import com.bririro.app.ui.design.AppColors

/** Asks for the parental PIN; [onConfirm] gets what was typed, [errorMessage] shows under the field. */
@Composable
fun PinDialog(onDismiss: () -> Unit, onConfirm: (String) -> Unit, errorMessage: String?) {
    // Starts empty when the dialog opens, and confirming doesn't clear it.
    var pin by remember { mutableStateOf("") }
    // The title doubles as the field's accessibility description.
    val label = stringResource(R.string.pin_dialog_title)
    PremiumDialog(
        title = label,
        onDismissRequest = onDismiss,
        heightFraction = null,
        content = {
            BasicTextField(
                value = pin,
                onValueChange = { pin = it.filter(Char::isDigit) },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                textStyle = TextStyle(color = AppColors.textPrimary, fontSize = 24.sp),
                cursorBrush = SolidColor(AppColors.brand),
                modifier = Modifier.fillMaxWidth().semantics { contentDescription = label }
                    .background(AppColors.surfaceEmphasis, RoundedCornerShape(12.dp)).padding(16.dp)
            )
            errorMessage?.let { Text(it, color = AppColors.live) }
        },
        footer = {
            PremiumDialogFooterButton(label = stringResource(R.string.settings_cancel), onClick = onDismiss)
            PremiumDialogFooterButton(label = stringResource(R.string.pin_dialog_confirm), onClick = { onConfirm(pin) }, isBrand = true)
        }
    )
}
