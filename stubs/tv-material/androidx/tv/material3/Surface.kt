// Stand-in for androidx.tv:tv-material, which no registry here serves. Written for this project
// from the app's own call sites; it holds only the members the app uses.
package androidx.tv.material3

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

/** A border line; with no [shape] it follows the shape of the component it is drawn on. */
@Immutable
class Border(
    internal val border: BorderStroke,
    internal val shape: Shape? = null,
)

// ---- Plain surface ----

@Immutable
class SurfaceColors internal constructor(
    internal val containerColor: Color,
    internal val contentColor: Color,
)

object SurfaceDefaults {
    @Composable
    fun colors(
        containerColor: Color = MaterialTheme.colorScheme.surface,
        contentColor: Color = MaterialTheme.colorScheme.onSurface,
    ): SurfaceColors = SurfaceColors(containerColor, contentColor)
}

/** A box filled with the container colour, clipped to [shape], that sets the content colour. */
@Composable
fun Surface(
    modifier: Modifier = Modifier,
    shape: Shape = RectangleShape,
    colors: SurfaceColors = SurfaceDefaults.colors(),
    content: @Composable BoxScope.() -> Unit,
) {
    Box(
        modifier = modifier.background(colors.containerColor, shape).clip(shape),
        propagateMinConstraints = true,
    ) {
        CompositionLocalProvider(LocalContentColor provides colors.contentColor) { content() }
    }
}

// ---- Clickable surface ----

@Immutable
class ClickableSurfaceColors internal constructor(
    internal val containerColor: Color,
    internal val contentColor: Color,
    internal val focusedContainerColor: Color,
    internal val focusedContentColor: Color,
    internal val pressedContainerColor: Color,
)

/**
 * tv-material's ClickableSurfaceShape also holds focused, pressed and disabled shapes, but this
 * one has a single shape for every state.
 */
@Immutable
class ClickableSurfaceShape internal constructor(internal val shape: Shape)

/** [focusedScale] applies while focused or pressed; otherwise the surface has its own size. */
@Immutable
class ClickableSurfaceScale internal constructor(internal val focusedScale: Float)

/** A null border draws nothing in that state. */
@Immutable
class ClickableSurfaceBorder internal constructor(
    internal val border: Border?,
    internal val focusedBorder: Border?,
)

object ClickableSurfaceDefaults {
    /** Unless given, focus keeps the unfocused colours and pressing keeps the focused ones. */
    @Composable
    fun colors(
        containerColor: Color = MaterialTheme.colorScheme.surfaceContainerHigh,
        contentColor: Color = MaterialTheme.colorScheme.onSurface,
        focusedContainerColor: Color = containerColor,
        focusedContentColor: Color = contentColor,
        pressedContainerColor: Color = focusedContainerColor,
    ): ClickableSurfaceColors = ClickableSurfaceColors(
        containerColor, contentColor, focusedContainerColor, focusedContentColor, pressedContainerColor
    )

    fun shape(shape: Shape = RoundedCornerShape(8.dp)): ClickableSurfaceShape = ClickableSurfaceShape(shape)

    fun scale(focusedScale: Float = 1.05f): ClickableSurfaceScale = ClickableSurfaceScale(focusedScale)

    @Composable
    fun border(
        border: Border? = null,
        focusedBorder: Border? = Border(BorderStroke(2.dp, MaterialTheme.colorScheme.onSurface)),
    ): ClickableSurfaceBorder = ClickableSurfaceBorder(border, focusedBorder)
}

/**
 * A focusable, clickable surface for D-pad use. Its colours, scale and border follow the focused
 * and pressed state of its own interaction source.
 */
@Composable
fun Surface(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    onLongClick: (() -> Unit)? = null,
    shape: ClickableSurfaceShape = ClickableSurfaceDefaults.shape(),
    colors: ClickableSurfaceColors = ClickableSurfaceDefaults.colors(),
    scale: ClickableSurfaceScale = ClickableSurfaceDefaults.scale(),
    border: ClickableSurfaceBorder = ClickableSurfaceDefaults.border(),
    content: @Composable BoxScope.() -> Unit,
) {
    // Always enabled here, unlike tv-material's clickable Surface, which takes an enabled
    // parameter. Pressing reuses focusedContentColor and focusedScale, where tv-material has a
    // separate pressed content colour and pressed scale.
    InteractiveSurface(
        onClick = onClick,
        onLongClick = onLongClick,
        enabled = true,
        modifier = modifier,
        shape = shape.shape,
        look = { focused, pressed ->
            SurfaceLook(
                containerColor = when {
                    pressed -> colors.pressedContainerColor
                    focused -> colors.focusedContainerColor
                    else -> colors.containerColor
                },
                contentColor = if (focused || pressed) colors.focusedContentColor else colors.contentColor,
                scale = if (focused || pressed) scale.focusedScale else 1f,
                border = if (focused || pressed) border.focusedBorder else border.border,
            )
        },
        content = content,
    )
}

// ---- Shared drawing for the clickable surface and the buttons ----

internal class SurfaceLook(
    val containerColor: Color,
    val contentColor: Color,
    val scale: Float,
    val border: Border?,
)

@Composable
internal fun InteractiveSurface(
    onClick: () -> Unit,
    onLongClick: (() -> Unit)?,
    enabled: Boolean,
    modifier: Modifier,
    shape: Shape,
    look: (focused: Boolean, pressed: Boolean) -> SurfaceLook,
    content: @Composable BoxScope.() -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusedAsState()
    val pressed by interactionSource.collectIsPressedAsState()
    val current = look(focused, pressed)
    val scale by animateFloatAsState(targetValue = current.scale, label = "surfaceScale")
    Box(
        modifier = modifier
            // A grown, focused item is drawn above its neighbours.
            .zIndex(if (focused) 1f else 0f)
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
            }
            .background(current.containerColor, shape)
            .then(
                current.border?.let { Modifier.border(it.border, it.shape ?: shape) } ?: Modifier
            )
            .clip(shape)
            .combinedClickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onLongClick = onLongClick,
                onClick = onClick,
            ),
        propagateMinConstraints = true,
    ) {
        CompositionLocalProvider(LocalContentColor provides current.contentColor) { content() }
    }
}
