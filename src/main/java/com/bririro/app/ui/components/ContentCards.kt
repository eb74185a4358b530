/*
 * Builds the cards the browse rows show for channels, movies and series. Each card sits on
 * CardSurface for its shape, colours and focus border, and stacks a picture area over CardTitle.
 * Pictures load through rememberCrossfadeImageModel. ChannelLogoBadge and Poster both draw their
 * text first and the image over it, so the text stays visible until a picture arrives. Movie and
 * series cards also take reorder flags, which change only their outline or opacity.
 */
package com.bririro.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import coil3.request.crossfade
import com.bririro.app.R
import com.bririro.app.ui.design.AppColors
import com.bririro.app.ui.design.FocusSpec
import com.bririro.domain.model.Channel
import com.bririro.domain.model.Movie
import com.bririro.domain.model.Series

/** An image request that fades the picture in; null for no URL. */
@Composable
fun rememberCrossfadeImageModel(url: String?): ImageRequest? {
    val context = LocalContext.current
    // Keyed on url and context, so the request is rebuilt only when one of them changes, not on
    // every recomposition.
    return remember(url, context) {
        // A blank URL gives null, the same as a null URL.
        url?.takeIf { it.isNotBlank() }?.let { ImageRequest.Builder(context).data(it).crossfade(true).build() }
    }
}

/** A channel's logo over a plain badge with its initials, which shows while no logo is loaded. */
@Composable
fun ChannelLogoBadge(
    name: String,
    logoUrl: String?,
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(8.dp)
) {
    // Clipping the box clips the logo too, so the logo keeps the badge's rounded corners.
    Box(modifier = modifier.clip(shape).background(AppColors.surfaceAccent), contentAlignment = Alignment.Center) {
        Text(
            text = name.split(' ').filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1).uppercase() },
            style = MaterialTheme.typography.titleMedium,
            color = AppColors.textPrimary
        )
        // The image is drawn after the text, so a loaded logo covers the initials. The 6 dp
        // padding keeps it off the badge edge.
        AsyncImage(
            model = rememberCrossfadeImageModel(logoUrl),
            contentDescription = null,
            modifier = Modifier.fillMaxSize().padding(6.dp),
            contentScale = ContentScale.Fit
        )
    }
}

/** The app's card: a rounded, focus-bordered surface. */
@Composable
internal fun CardSurface(
    onClick: () -> Unit,
    modifier: Modifier,
    onLongClick: (() -> Unit)? = null,
    content: @Composable () -> Unit
) {
    // One shape serves both the surface and its focused border, so the border follows the rounded
    // corners.
    val shape = RoundedCornerShape(12.dp)
    Surface(
        onClick = onClick,
        onLongClick = onLongClick,
        modifier = modifier,
        shape = ClickableSurfaceDefaults.shape(shape),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = AppColors.surfaceElevated,
            contentColor = AppColors.textPrimary,
            focusedContainerColor = AppColors.surfaceEmphasis,
            focusedContentColor = AppColors.textPrimary
        ),
        border = ClickableSurfaceDefaults.border(focusedBorder = Border(BorderStroke(FocusSpec.borderWidth, AppColors.focus), shape))
    ) {
        content()
    }
}

@Composable
private fun CardTitle(text: String, subtitle: String? = null) {
    Column(modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp)) {
        // The title is cut to one line with an ellipsis. The subtitle line appears only when one
        // is given.
        Text(text = text, style = MaterialTheme.typography.labelLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
        subtitle?.let {
            Text(text = it, style = MaterialTheme.typography.labelSmall, color = AppColors.textSecondary, maxLines = 1)
        }
    }
}

@Composable
fun ChannelCard(
    channel: Channel,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    isRecording: Boolean = false,
    isScheduled: Boolean = false,
    onLongClick: (() -> Unit)? = null
) {
    CardSurface(onClick = onClick, modifier = modifier.width(180.dp), onLongClick = onLongClick) {
        Column {
            Box {
                ChannelLogoBadge(
                    name = channel.name,
                    logoUrl = channel.logoUrl,
                    modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f),
                    shape = RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp)
                )
                // Recording wins when both flags are set. With neither flag, no pill is drawn.
                val badge = when {
                    isRecording -> stringResource(R.string.channel_badge_recording) to AppColors.live
                    isScheduled -> stringResource(R.string.channel_badge_scheduled) to AppColors.warning
                    else -> null
                }
                // The pill sits in the top-end corner. The first padding is its margin from the
                // edge, then comes the background, and the second padding is its inner space.
                badge?.let { (label, color) ->
                    Text(
                        text = label,
                        style = MaterialTheme.typography.labelSmall,
                        color = AppColors.textPrimary,
                        modifier = Modifier.align(Alignment.TopEnd).padding(6.dp)
                            .background(color, RoundedCornerShape(6.dp)).padding(horizontal = 6.dp, vertical = 2.dp)
                    )
                }
            }
            CardTitle(channel.name)
        }
    }
}

/** A poster, or a plain box with the title while there is none. */
@Composable
private fun Poster(url: String?, title: String) {
    // A 2:3 box filled with the accent colour, so the card has its full height before the poster
    // loads.
    Box(
        modifier = Modifier.fillMaxWidth().aspectRatio(2f / 3f).background(AppColors.surfaceAccent),
        contentAlignment = Alignment.Center
    ) {
        Text(title, style = MaterialTheme.typography.labelMedium, textAlign = TextAlign.Center, modifier = Modifier.padding(8.dp))
        // Crop fills the box even when the artwork isn't 2:3, trimming whatever overflows.
        AsyncImage(
            model = rememberCrossfadeImageModel(url),
            contentDescription = title,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
    }
}

@Composable
private fun LockedMark(isLocked: Boolean) {
    // Draws nothing unless locked. Inside the card's Box it lands in the top-start corner.
    if (isLocked) {
        Text(
            text = stringResource(R.string.home_locked_short),
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.padding(6.dp).background(AppColors.surface, RoundedCornerShape(6.dp)).padding(horizontal = 6.dp, vertical = 2.dp)
        )
    }
}

@Composable
fun MovieCard(
    movie: Movie,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    onLongClick: (() -> Unit)? = null,
    isLocked: Boolean = false,
    isReorderMode: Boolean = false,
    isDragging: Boolean = false
) {
    // In reorder mode the held card is outlined and the others are dimmed.
    val reorderLook = when {
        // Dragging wins over reorder mode, so the held card is outlined at full opacity while the
        // others fade to 60%.
        isDragging -> Modifier.border(BorderStroke(3.dp, AppColors.brand), RoundedCornerShape(12.dp))
        isReorderMode -> Modifier.alpha(0.6f)
        else -> Modifier
    }
    // The reorder look is chained after the width, so the border and alpha cover the whole 140 dp
    // card.
    CardSurface(onClick = onClick, modifier = modifier.width(140.dp).then(reorderLook), onLongClick = onLongClick) {
        Column {
            Box {
                Poster(movie.posterUrl, movie.name)
                LockedMark(isLocked)
            }
            // The subtitle is the year when there is one, and otherwise a positive rating. With no
            // year and a rating of 7.5 it shows "★ 7.5"; a rating of 0 or null gives no subtitle.
            CardTitle(movie.name, movie.year ?: movie.rating?.takeIf { it > 0f }?.let { "★ $it" })
        }
    }
}

@Composable
fun SeriesCard(
    series: Series,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    onLongClick: (() -> Unit)? = null,
    isLocked: Boolean = false,
    releaseDateLabel: String? = null,
    isDragging: Boolean = false,
    isReorderMode: Boolean = false
) {
    // In reorder mode the card being moved is outlined.
    val dragMark = if (isReorderMode && isDragging) Modifier.border(FocusSpec.borderWidth, AppColors.brand, RoundedCornerShape(12.dp)) else Modifier
    // Unlike MovieCard, other cards aren't dimmed in reorder mode. Only a card that is both in
    // reorder mode and being dragged gets the outline.
    CardSurface(onClick = onClick, modifier = modifier.width(140.dp).then(dragMark), onLongClick = onLongClick) {
        Column {
            Box {
                Poster(series.posterUrl, series.name)
                LockedMark(isLocked)
            }
            // The subtitle is whatever release label the caller formats; null leaves only the
            // title.
            CardTitle(series.name, releaseDateLabel)
        }
    }
}
