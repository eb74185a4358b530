// Stand-in for androidx.tv:tv-material, which no registry here serves. Written for this project
// from the app's own call sites; it holds only the members the app uses.
package androidx.tv.material3

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Immutable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Colours of [Button], [OutlinedButton] and [IconButton]; pressing shows the focused ones. */
@Immutable
class ButtonColors internal constructor(
    internal val containerColor: Color,
    internal val contentColor: Color,
    internal val focusedContainerColor: Color,
    internal val focusedContentColor: Color,
    internal val disabledContainerColor: Color,
    internal val disabledContentColor: Color,
)

/** A null border draws nothing in that state. */
@Immutable
class ButtonBorder internal constructor(
    internal val border: Border?,
    internal val focusedBorder: Border?,
)

/** [focusedScale] applies while focused or pressed; otherwise the button has its own size. */
@Immutable
class ButtonScale internal constructor(internal val focusedScale: Float)

/**
 * tv-material's ButtonDefaults also offer pressed colours and a pressed scale, but here pressing
 * reuses the focused colours, scale and border.
 */
object ButtonDefaults {
    /** Unless given, focus keeps the unfocused colours; the focused border and scale mark it. */
    @Composable
    fun colors(
        containerColor: Color = MaterialTheme.colorScheme.surfaceContainerHighest,
        contentColor: Color = MaterialTheme.colorScheme.onSurface,
        focusedContainerColor: Color = containerColor,
        focusedContentColor: Color = contentColor,
        disabledContainerColor: Color = containerColor.copy(alpha = containerColor.alpha * 0.4f),
        disabledContentColor: Color = contentColor.copy(alpha = contentColor.alpha * 0.38f),
    ): ButtonColors = ButtonColors(
        containerColor, contentColor, focusedContainerColor, focusedContentColor,
        disabledContainerColor, disabledContentColor
    )

    @Composable
    fun border(
        border: Border? = null,
        focusedBorder: Border? = Border(BorderStroke(2.dp, MaterialTheme.colorScheme.onSurface)),
    ): ButtonBorder = ButtonBorder(border, focusedBorder)

    fun scale(focusedScale: Float = 1.1f): ButtonScale = ButtonScale(focusedScale)
}

object IconButtonDefaults {
    @Composable
    fun colors(
        contentColor: Color = MaterialTheme.colorScheme.onSurface,
    ): ButtonColors = ButtonColors(
        containerColor = Color.Transparent,
        contentColor = contentColor,
        focusedContainerColor = contentColor.copy(alpha = contentColor.alpha * 0.16f),
        focusedContentColor = contentColor,
        disabledContainerColor = Color.Transparent,
        disabledContentColor = contentColor.copy(alpha = contentColor.alpha * 0.38f),
    )
}

/** A pill-shaped button; its content is laid out in a row, in the labelLarge text style. */
@Composable
fun Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    scale: ButtonScale = ButtonDefaults.scale(),
    colors: ButtonColors = ButtonDefaults.colors(),
    border: ButtonBorder = ButtonDefaults.border(),
    content: @Composable RowScope.() -> Unit,
) {
    ButtonSurface(onClick, modifier, enabled, scale, colors, border) {
        ButtonRow(content)
    }
}

/** Like [Button], with a thin outline while unfocused and a transparent container by default. */
@Composable
fun OutlinedButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    colors: ButtonColors = ButtonDefaults.colors(containerColor = Color.Transparent),
    content: @Composable RowScope.() -> Unit,
) {
    val outline = Border(BorderStroke(1.dp, MaterialTheme.colorScheme.outline))
    // Always enabled and at the default scale, whereas tv-material's OutlinedButton and IconButton
    // take enabled and scale parameters.
    ButtonSurface(
        onClick, modifier, true, ButtonDefaults.scale(), colors,
        ButtonDefaults.border(border = outline),
    ) {
        ButtonRow(content)
    }
}

/** A round button for one icon, 40dp unless the modifier sizes it. */
@Composable
fun IconButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    colors: ButtonColors = IconButtonDefaults.colors(),
    content: @Composable BoxScope.() -> Unit,
) {
    ButtonSurface(onClick, modifier, true, ButtonDefaults.scale(), colors, ButtonDefaults.border()) {
        Box(Modifier.defaultMinSize(40.dp, 40.dp), contentAlignment = Alignment.Center, content = content)
    }
}

@Composable
private fun ButtonSurface(
    onClick: () -> Unit,
    modifier: Modifier,
    enabled: Boolean,
    scale: ButtonScale,
    colors: ButtonColors,
    border: ButtonBorder,
    content: @Composable BoxScope.() -> Unit,
) {
    InteractiveSurface(
        onClick = onClick,
        onLongClick = null,
        enabled = enabled,
        modifier = modifier,
        shape = CircleShape,
        look = { focused, pressed ->
            val active = enabled && (focused || pressed)
            SurfaceLook(
                containerColor = when {
                    !enabled -> colors.disabledContainerColor
                    active -> colors.focusedContainerColor
                    else -> colors.containerColor
                },
                contentColor = when {
                    !enabled -> colors.disabledContentColor
                    active -> colors.focusedContentColor
                    else -> colors.contentColor
                },
                scale = if (active) scale.focusedScale else 1f,
                border = if (active) border.focusedBorder else border.border,
            )
        },
        content = content,
    )
}

private val ButtonPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp)

@Composable
private fun ButtonRow(content: @Composable RowScope.() -> Unit) {
    CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.labelLarge) {
        Row(
            modifier = Modifier.defaultMinSize(minHeight = 40.dp).padding(ButtonPadding),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
            content = content,
        )
    }
}
