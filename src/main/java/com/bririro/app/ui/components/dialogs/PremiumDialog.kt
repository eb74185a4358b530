/*
 * Wraps caller-supplied content in a full-screen-capable dialog that ignores input for the first
 * 500 ms after it opens, so the key press that opened it cannot also act on it. PremiumDialog owns
 * the canInteract gate and passes it three ways: into the dismissal properties, into a key-event
 * blocker installed on the dialog surface, and through LocalDialogCanInteract to the two button
 * composables at the bottom. The dialog then picks the television or responsive container. Both
 * containers size a Surface and hand off to DialogSurfaceBody, which stacks the title, a
 * height-capped scrolling content area and a right-aligned footer row.
 */
package com.bririro.app.ui.components.dialogs

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.tv.material3.Border
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Button
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Surface
import androidx.tv.material3.SurfaceDefaults
import androidx.tv.material3.Text
import com.bririro.app.device.rememberIsTelevisionDevice
import com.bririro.app.ui.design.AppColors
import com.bririro.app.ui.design.FocusSpec
import com.bririro.app.ui.interaction.mouseClickable
import kotlinx.coroutines.delay

/** CompositionLocal that tells composables inside [PremiumDialog] not to handle interactions during the ghost window. */
val LocalDialogCanInteract = compositionLocalOf { true }

/**
 * Keep the D-pad/Enter gesture that opened the dialog from reaching dialog actions before the
 * ghost-window gate becomes true.
 */
@Composable
fun rememberDialogOpenGestureBlocker(canInteract: Boolean): (KeyEvent) -> Boolean {
    // The lambda is remembered per value of canInteract, so a new one is built when the gate
    // opens. Returning true consumes the event. While the gate is closed, only the key-up of the
    // four confirm keys is consumed. Key-downs and every other key, such as D-pad directions,
    // still pass, so focus can move during the ghost window. Once canInteract is true, every event
    // passes through untouched.
    return remember(canInteract) {
        { keyEvent ->
            val nativeEvent = keyEvent.nativeKeyEvent
            when {
                canInteract -> false
                nativeEvent.action != android.view.KeyEvent.ACTION_UP -> false
                else -> nativeEvent.keyCode in listOf(
                    android.view.KeyEvent.KEYCODE_DPAD_CENTER,
                    android.view.KeyEvent.KEYCODE_ENTER,
                    android.view.KeyEvent.KEYCODE_NUMPAD_ENTER,
                    android.view.KeyEvent.KEYCODE_BUTTON_A
                )
            }
        }
    }
}

/**
 * widthFraction and heightFraction size the dialog surface against the available space. A null
 * heightFraction leaves the surface height to its content. maxHeightFraction caps only the
 * scrolling content area, not the title or footer. content is laid out in a 12dp-spaced column and
 * footer in a right-aligned row.
 */
@Composable
fun PremiumDialog(
    title: String,
    subtitle: String? = null,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    widthFraction: Float = 0.42f,
    heightFraction: Float? = 0.88f,
    maxHeightFraction: Float = 0.50f,
    content: @Composable ColumnScope.() -> Unit,
    footer: @Composable RowScope.() -> Unit = {}
) {
    // "Ghost window": ignore input for 500ms after open so the key-up of the
    // D-pad/Enter press that opened the dialog doesn't act on or dismiss it.
    var canInteract by remember { mutableStateOf(false) }
    // Keyed on Unit, so the effect runs once each time the dialog enters composition. The gate is
    // therefore reset only when the dialog leaves and re-enters composition. Setting canInteract
    // recomposes everything below that reads it.
    LaunchedEffect(Unit) {
        delay(500)
        canInteract = true
    }

    val isTelevision = rememberIsTelevisionDevice()
    // The blocker is rebuilt when canInteract changes, so the containers always receive the lambda
    // matching the current gate.
    val blockLaunchGesture = rememberDialogOpenGestureBlocker(canInteract)

    // Rebuilt on every recomposition, so back and outside-tap dismissal stay off until the gate
    // opens and then turn on. usePlatformDefaultWidth is false so the platform's default dialog
    // width does not limit the width fractions applied by the containers.
    val dialogProperties = DialogProperties(
        dismissOnBackPress = canInteract,
        dismissOnClickOutside = canInteract,
        usePlatformDefaultWidth = false
    )

    Dialog(
        onDismissRequest = onDismissRequest,
        properties = dialogProperties
    ) {
        // Only composables inside this provider see the gate. A PremiumDialog button used
        // elsewhere reads the default true and is never blocked.
        CompositionLocalProvider(LocalDialogCanInteract provides canInteract) {
            // Both branches receive identical arguments. The containers differ only in how the
            // width fraction is resolved.
            if (isTelevision) {
                TelevisionDialogContainer(
                    modifier = modifier,
                    widthFraction = widthFraction,
                    heightFraction = heightFraction,
                    maxHeightFraction = maxHeightFraction,
                    blockLaunchGesture = blockLaunchGesture,
                    title = title,
                    subtitle = subtitle,
                    content = content,
                    footer = footer
                )
            } else {
                ResponsiveDialogContainer(
                    modifier = modifier,
                    widthFraction = widthFraction,
                    heightFraction = heightFraction,
                    maxHeightFraction = maxHeightFraction,
                    blockLaunchGesture = blockLaunchGesture,
                    title = title,
                    subtitle = subtitle,
                    content = content,
                    footer = footer
                )
            }
        }
    }
}

@Composable
private fun TelevisionDialogContainer(
    modifier: Modifier,
    widthFraction: Float,
    heightFraction: Float?,
    maxHeightFraction: Float,
    blockLaunchGesture: (KeyEvent) -> Boolean,
    title: String,
    subtitle: String?,
    content: @Composable ColumnScope.() -> Unit,
    footer: @Composable RowScope.() -> Unit
) {
    // BoxWithConstraints exposes the available maxHeight for the content cap.
    // propagateMinConstraints = false lets the Surface be smaller than the box, so it can be
    // centered.
    BoxWithConstraints(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center,
        propagateMinConstraints = false
    ) {
        // For example, 720dp available with the default 0.50 gives a 360dp cap for the scrolling
        // content.
        val dialogMaxHeight = maxHeight * maxHeightFraction
        // The caller's modifier comes first, then the fractions. The preview key handler sits on
        // the Surface, so it sees events before the focused child inside does.
        Surface(
            modifier = modifier
                .fillMaxWidth(widthFraction)
                .then(if (heightFraction != null) Modifier.fillMaxHeight(heightFraction) else Modifier)
                .onPreviewKeyEvent(blockLaunchGesture),
            shape = RoundedCornerShape(28.dp),
            colors = SurfaceDefaults.colors(
                containerColor = AppColors.surfaceElevated
            )
        ) {
            DialogSurfaceBody(
                title = title,
                subtitle = subtitle,
                maxHeight = dialogMaxHeight,
                content = content,
                footer = footer
            )
        }
    }
}

@Composable
private fun ResponsiveDialogContainer(
    modifier: Modifier,
    widthFraction: Float,
    heightFraction: Float?,
    maxHeightFraction: Float,
    blockLaunchGesture: (KeyEvent) -> Boolean,
    title: String,
    subtitle: String?,
    content: @Composable ColumnScope.() -> Unit,
    footer: @Composable RowScope.() -> Unit
) {
    BoxWithConstraints(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center,
        propagateMinConstraints = false
    ) {
        // Narrow windows get wider dialogs. At 600dp the fraction is always 0.9. At 800dp, the
        // default 0.42 is raised to 0.62, while 0.7 stays 0.7. At 1200dp, the caller's 0.42 is
        // used unchanged.
        val resolvedWidthFraction = when {
            maxWidth < 700.dp -> 0.9f
            maxWidth < 1000.dp -> widthFraction.coerceAtLeast(0.62f)
            else -> widthFraction
        }
        // Computed the same way as the television container, from this box's maxHeight.
        val dialogMaxHeight = maxHeight * maxHeightFraction
        Surface(
            modifier = modifier
                .fillMaxWidth(resolvedWidthFraction)
                .then(if (heightFraction != null) Modifier.fillMaxHeight(heightFraction) else Modifier)
                .onPreviewKeyEvent(blockLaunchGesture),
            shape = RoundedCornerShape(28.dp),
            colors = SurfaceDefaults.colors(
                containerColor = AppColors.surfaceElevated
            )
        ) {
            DialogSurfaceBody(
                title = title,
                subtitle = subtitle,
                maxHeight = dialogMaxHeight,
                content = content,
                footer = footer
            )
        }
    }
}

@Composable
private fun DialogSurfaceBody(
    title: String,
    subtitle: String?,
    maxHeight: Dp,
    content: @Composable ColumnScope.() -> Unit,
    footer: @Composable RowScope.() -> Unit
) {
    // The gradient is applied before the padding, so it also covers the 28dp padded edge.
    Column(
        modifier = Modifier
            .background(
                brush = Brush.verticalGradient(
                    colors = listOf(
                        AppColors.brandMuted.copy(alpha = 0.18f),
                        AppColors.surfaceElevated,
                        AppColors.surface
                    )
                )
            )
            .padding(28.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp)
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                text = title,
                style = MaterialTheme.typography.headlineMedium,
                color = AppColors.textPrimary
            )
            // A null or blank subtitle emits nothing, so no empty 8dp gap appears under the title.
            if (!subtitle.isNullOrBlank()) {
                Text(
                    text = subtitle,
                    style = MaterialTheme.typography.bodyMedium,
                    color = AppColors.textSecondary
                )
            }
        }

        // With weight and fill = false, the box takes no more than its content needs but can
        // shrink, which keeps the footer on screen in a height-limited surface. heightIn comes
        // before verticalScroll so the scroll viewport is bounded at maxHeight, and longer content
        // scrolls instead of growing.
        Box(
            modifier = Modifier
                .weight(weight = 1f, fill = false)
                .heightIn(max = maxHeight)
                .verticalScroll(rememberScrollState())
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                content()
            }
        }

        // Footer children are packed to the end with 10dp between them and top-aligned if their
        // heights differ.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End),
            verticalAlignment = Alignment.Top,
            content = footer
        )
    }
}

/**
 * Fills the width it is given. When both flags are set, isLive takes precedence over isBrand for
 * container and content colors.
 */
@Composable
fun PremiumDialogActionButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    isLive: Boolean = false,
    isBrand: Boolean = false
) {
    // Reads the gate provided by PremiumDialog, or true when used outside it.
    val canInteract = LocalDialogCanInteract.current
    val containerColor = when {
        isLive -> AppColors.live.copy(alpha = 0.22f)
        isBrand -> AppColors.brand
        else -> Color.White.copy(alpha = 0.08f)
    }
    val contentColor = when {
        isLive -> AppColors.textPrimary
        isBrand -> Color.Black
        else -> AppColors.textPrimary
    }
    // Captures canInteract at composition. When the gate opens, the recomposition builds a new
    // lambda. Until then, clicks are swallowed while the button still looks and behaves enabled.
    val safeOnClick: () -> Unit = { if (canInteract) onClick() }
    // The keyed Button and mouseClickable receive the same guarded lambda, so neither input path
    // bypasses the gate.
    val actionModifier = modifier
        .fillMaxWidth()
        .mouseClickable(enabled = enabled, onClick = safeOnClick)
    // When focused, a live button switches from its translucent tint to the full live color.
    // Others use surfaceEmphasis.
    val actionColors = ButtonDefaults.colors(
        containerColor = containerColor,
        contentColor = contentColor,
        focusedContainerColor = if (isLive) AppColors.live else AppColors.surfaceEmphasis,
        focusedContentColor = AppColors.focus,
        disabledContainerColor = AppColors.surface.copy(alpha = 0.85f),
        disabledContentColor = AppColors.textDisabled
    )
    val actionBorder = ButtonDefaults.border(
        focusedBorder = Border(
            border = BorderStroke(FocusSpec.borderWidth, AppColors.focus)
        )
    )
    // Focus grows the button by 6 percent. Together with the focus border, this marks the focused
    // action on a D-pad screen.
    val actionScale = ButtonDefaults.scale(focusedScale = 1.06f)

    Button(
        onClick = safeOnClick,
        modifier = actionModifier,
        enabled = enabled,
        scale = actionScale,
        colors = actionColors,
        border = actionBorder
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.labelLarge
        )
    }
}

/**
 * Unlike the action button, this one takes no modifier and does not fill the width, so it sizes to
 * its label inside the footer row. Its live tint is a slightly lighter alpha of 0.18.
 */
@Composable
fun PremiumDialogFooterButton(
    label: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    isLive: Boolean = false,
    isBrand: Boolean = false
) {
    val canInteract = LocalDialogCanInteract.current
    val containerColor = when {
        isLive -> AppColors.live.copy(alpha = 0.18f)
        isBrand -> AppColors.brand
        else -> Color.White.copy(alpha = 0.08f)
    }
    // Brand buttons get black text against the brand fill. Everything else uses the primary text
    // color.
    val contentColor = if (isBrand) Color.Black else AppColors.textPrimary
    // Guarded the same way as the action button, with the gate read from LocalDialogCanInteract.
    val safeOnClick: () -> Unit = { if (canInteract) onClick() }
    val footerModifier = Modifier.mouseClickable(enabled = enabled, onClick = safeOnClick)
    val footerColors = ButtonDefaults.colors(
        containerColor = containerColor,
        contentColor = contentColor,
        focusedContainerColor = if (isLive) AppColors.live else AppColors.surfaceEmphasis,
        focusedContentColor = AppColors.focus,
        disabledContainerColor = AppColors.surface.copy(alpha = 0.85f),
        disabledContentColor = AppColors.textDisabled
    )
    val footerBorder = ButtonDefaults.border(
        focusedBorder = Border(
            border = BorderStroke(FocusSpec.borderWidth, AppColors.focus)
        )
    )
    // Focus scale and border match the action button, so footer and body actions react alike to
    // focus.
    val footerScale = ButtonDefaults.scale(focusedScale = 1.06f)

    Button(
        onClick = safeOnClick,
        modifier = footerModifier,
        enabled = enabled,
        scale = footerScale,
        colors = footerColors,
        border = footerBorder
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.labelLarge
        )
    }
}
