/*
 * Renders the movie detail screen from the view model's UI state, showing a loading message, an
 * error or not-found message, or the full details. The content picks its layout from the available
 * width and whether the device is a television. It draws a cropped backdrop under a gradient, then
 * a scrolling column over it with a back button, the poster and hero text, and an optional row of
 * related movies. A focus requester created in the content is attached to the Play button and
 * asked for focus whenever the movie id changes. Play and back go to the caller, the favorite
 * toggle goes to the view model, and the trailer button opens an external view intent.
 */
package com.bririro.app.ui.screens.movies

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.Border
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import coil3.compose.AsyncImage
import com.bririro.app.R
import com.bririro.app.device.rememberIsTelevisionDevice
import com.bririro.app.ui.components.MovieCard
import com.bririro.app.ui.components.rememberCrossfadeImageModel
import com.bririro.app.ui.components.shell.ContentMetadataStrip
import com.bririro.app.ui.components.shell.ExternalRatingsStrip
import com.bririro.app.ui.components.shell.StatusPill
import com.bririro.app.ui.design.AppColors
import com.bririro.app.ui.design.requestFocusSafely
import com.bririro.app.ui.interaction.TvButton
import com.bririro.app.ui.interaction.TvIconButton
import com.bririro.app.ui.model.formatVodRatingLabel
import com.bririro.app.util.formatPositionMs
import com.bririro.domain.model.ExternalRatings
import com.bririro.domain.model.Movie

/**
 * Entry point for the screen; the view model comes from Hilt unless one is passed in, and only the
 * two navigation callbacks are needed from the caller.
 */
@Composable
fun MovieDetailScreen(
    onPlay: (Movie) -> Unit,
    onBack: () -> Unit,
    model: MovieDetailViewModel = hiltViewModel()
) {
    // Collection follows the lifecycle, so state updates stop while the screen is below the
    // started state and resume afterwards.
    val uiState by model.uiState.collectAsStateWithLifecycle()
    val movie = uiState.movie

    // Branch order matters: isLoading is tested first, so the loading text shows even if a movie
    // is already present; a movie is rendered only once loading is false and it is non-null.
    when {
        uiState.isLoading -> {
            Box(modifier = Modifier.fillMaxSize().background(AppColors.canvas), contentAlignment = Alignment.Center) {
                Text(stringResource(R.string.movie_loading_details), color = AppColors.textSecondary)
            }
        }
        // With no movie after loading, the view model's error text is shown if set, otherwise the
        // generic not-found string.
        movie == null -> {
            Box(modifier = Modifier.fillMaxSize().background(AppColors.canvas), contentAlignment = Alignment.Center) {
                Text(uiState.error ?: stringResource(R.string.movie_not_found), color = AppColors.live)
            }
        }
        else -> {
            // onPlayClick is bound to this movie for the main Play button, while the raw onPlay is
            // passed on so each related card can play its own movie.
            MovieDetailContent(
                movie = movie,
                hasResume = uiState.hasResume,
                resumePositionMs = uiState.resumePositionMs,
                ratings = uiState.externalRatings,
                loadingRatings = uiState.isLoadingExternalRatings,
                relatedContent = uiState.relatedContent,
                onPlayClick = { onPlay(movie) },
                onToggleFavorite = { model.toggleFavorite() },
                onPlay = onPlay,
                onBack = onBack
            )
        }
    }
}

/**
 * Stateless body of the screen: all data arrives as parameters and every action goes out through
 * callbacks, apart from the trailer intent, which it starts itself.
 */
@Composable
private fun MovieDetailContent(
    movie: Movie,
    hasResume: Boolean,
    resumePositionMs: Long,
    ratings: ExternalRatings?,
    loadingRatings: Boolean,
    relatedContent: List<Movie>,
    onPlayClick: () -> Unit,
    onToggleFavorite: () -> Unit,
    onPlay: (Movie) -> Unit,
    onBack: () -> Unit
) {
    val isTelevisionDevice = rememberIsTelevisionDevice()
    val context = LocalContext.current
    val playFocusRequester = remember { FocusRequester() }

    // Keyed on the movie id, so focus moves to Play when a different movie is shown but not on
    // recompositions such as toggling the favorite.
    LaunchedEffect(movie.id) {
        requestFocusSafely(playFocusRequester, "MovieDetailScreen", "Play button")
    }

    // Layout values below depend on maxWidth. Examples: a 650dp phone gives a compact layout with
    // a 240dp hero. An 800dp phone gives a compact layout with a 300dp hero, 148dp poster and
    // 16/20dp padding. A 1000dp phone or any TV 700dp or wider gives the wide layout with a 440dp
    // hero and 240dp poster. A TV narrower than 700dp is never compact but still gets the 240dp
    // hero.
    BoxWithConstraints(modifier = Modifier.fillMaxSize().background(AppColors.canvas)) {
        val compactLayout = !isTelevisionDevice && maxWidth < 900.dp
        val heroHeight = when {
            maxWidth < 700.dp -> 240.dp
            !isTelevisionDevice && maxWidth < 900.dp -> 300.dp
            else -> 440.dp
        }
        val posterWidth = if (compactLayout) 148.dp else 240.dp
        val contentPadding = if (compactLayout) {
            PaddingValues(horizontal = 16.dp, vertical = 20.dp)
        } else {
            PaddingValues(horizontal = 56.dp, vertical = 36.dp)
        }

        // Uses the backdrop and falls back to the poster when no backdrop URL exists; it is pinned
        // to the top at the hero height so the list scrolls over it.
        AsyncImage(
            model = rememberCrossfadeImageModel(movie.backdropUrl ?: movie.posterUrl),
            contentDescription = movie.name,
            modifier = Modifier
                .fillMaxWidth()
                .height(heroHeight)
                .align(Alignment.TopCenter),
            contentScale = ContentScale.Crop
        )
        // Drawn after the image so the gradient sits on top of it, fading from transparent into
        // the hero colors at the same height.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(heroHeight)
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color.Transparent,
                            AppColors.heroTop,
                            AppColors.heroBottom
                        )
                    )
                )
        )

        // Declared last so it is drawn above the hero image and gradient; its padding and 24dp
        // spacing apply to every item.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = contentPadding,
            verticalArrangement = Arrangement.spacedBy(24.dp)
        ) {
            // The back button is a list item, so it scrolls away with the content rather than
            // staying fixed.
            item {
                TvButton(
                    onClick = onBack,
                    colors = ButtonDefaults.colors(
                        containerColor = AppColors.surface.copy(alpha = 0.72f),
                        contentColor = AppColors.textPrimary
                    ),
                    border = ButtonDefaults.border(
                        border = Border(border = BorderStroke(1.dp, AppColors.outline))
                    )
                ) {
                    BackButtonLabel()
                }
            }
            item {
                // Compact layout stacks the poster above the text; the wide layout puts them side
                // by side, aligned to the bottom.
                when {
                    compactLayout -> {
                        Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
                            MoviePoster(movie, posterWidth)
                            MovieDetailHeroText(
                                movie = movie,
                                hasResume = hasResume,
                                resumePositionMs = resumePositionMs,
                                ratings = ratings,
                                loadingRatings = loadingRatings,
                                onPlayClick = onPlayClick,
                                onToggleFavorite = onToggleFavorite,
                                playFocusRequester = playFocusRequester,
                                onWatchTrailer = {
                                    resolveTrailerUrl(movie.youtubeTrailer)?.let { url ->
                                        runCatching {
                                            // Any exception from starting the activity, such as
                                            // having no app to handle the URL, is caught by
                                            // runCatching and discarded, so the tap then does
                                            // nothing.
                                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                                        }
                                    }
                                }
                            )
                        }
                    }
                    else -> {
                        Row(horizontalArrangement = Arrangement.spacedBy(28.dp), verticalAlignment = Alignment.Bottom) {
                            MoviePoster(movie, posterWidth)
                            MovieDetailHeroText(
                                movie = movie,
                                hasResume = hasResume,
                                resumePositionMs = resumePositionMs,
                                ratings = ratings,
                                loadingRatings = loadingRatings,
                                onPlayClick = onPlayClick,
                                onToggleFavorite = onToggleFavorite,
                                playFocusRequester = playFocusRequester,
                                onWatchTrailer = {
                                    resolveTrailerUrl(movie.youtubeTrailer)?.let { url ->
                                        runCatching {
                                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                                        }
                                    }
                                },
                                modifier = Modifier.fillMaxWidth()
                            )
                        }
                    }
                }
            }
            // The header and the row are both skipped when there are no related movies, so no
            // empty section appears.
            if (relatedContent.isNotEmpty()) {
                item {
                    RelatedContentHeader()
                }
                item {
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Items are keyed by movie id to keep their identity stable across
                        // updates; LazyRow requires these keys to be unique within the list.
                        items(relatedContent, key = { it.id }) { relatedMovie ->
                            RelatedMovieItem(movie = relatedMovie, onPlay = onPlay)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Poster box with a 2:3 ratio, so a 240dp width gives a 360dp height and 148dp gives 222dp; the
 * elevated background shows until the image is drawn.
 */
@Composable
private fun MoviePoster(movie: Movie, width: Dp) {
    Box(
        modifier = Modifier
            .width(width)
            .aspectRatio(2f / 3f)
            .clip(RoundedCornerShape(24.dp))
            .background(AppColors.surfaceElevated)
    ) {
        // The reverse fallback of the hero: the poster is preferred and the backdrop is used only
        // when the poster URL is null.
        AsyncImage(
            model = rememberCrossfadeImageModel(movie.posterUrl ?: movie.backdropUrl),
            contentDescription = movie.name,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
    }
}

/**
 * Hero text block; the same instance is used by both layouts, with only the modifier differing.
 */
@Composable
private fun MovieDetailHeroText(
    movie: Movie,
    hasResume: Boolean,
    resumePositionMs: Long,
    ratings: ExternalRatings?,
    loadingRatings: Boolean,
    onPlayClick: () -> Unit,
    onToggleFavorite: () -> Unit,
    playFocusRequester: FocusRequester,
    modifier: Modifier = Modifier,
    onWatchTrailer: () -> Unit
) {
    // Blank or whitespace-only trailer values hide the button; resolveTrailerUrl also returns null
    // for those values, so a shown button always has a URL.
    val hasTrailer = !movie.youtubeTrailer.isNullOrBlank()
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            StatusPill(
                text = stringResource(R.string.nav_movies),
                containerColor = AppColors.brandMuted
            )
            // The rating pill appears only for a non-null rating above zero, so a 0f rating is
            // hidden rather than shown as a score.
            movie.rating?.takeIf { it > 0f }?.let { rating ->
                StatusPill(
                    text = formatVodRatingLabel(rating),
                    containerColor = AppColors.warning,
                    contentColor = Color.Black
                )
            }
            // The year pill is skipped when the year is null or blank.
            movie.year
                ?.takeIf { it.isNotBlank() }
                ?.let { year ->
                    StatusPill(
                        text = year,
                        containerColor = AppColors.surfaceEmphasis
                    )
                }
        }

        Text(
            text = movie.name,
            style = MaterialTheme.typography.displayMedium,
            color = AppColors.textPrimary,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )

        // Missing fields are passed as empty strings, so the list always holds three entries in
        // the same order.
        ContentMetadataStrip(
            values = listOf(
                movie.releaseDate.orEmpty(),
                movie.duration.orEmpty(),
                movie.genre.orEmpty()
            )
        )

        // A null ratings value is passed through as is, together with the loading flag; the strip
        // decides how to show either state.
        ExternalRatingsStrip(
            ratings = ratings,
            isLoading = loadingRatings
        )

        MovieFactGrid(movie)

        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The focus requester attached here is the one requested in the LaunchedEffect of
            // MovieDetailContent.
            TvButton(
                onClick = onPlayClick,
                colors = ButtonDefaults.colors(containerColor = AppColors.brand, contentColor = Color.White),
                modifier = Modifier.focusRequester(playFocusRequester)
            ) {
                // resumePositionMs is read only when hasResume is true; otherwise the plain Play
                // label is shown.
                Text(
                    if (hasResume) {
                        stringResource(
                            R.string.movie_detail_resume_from,
                            formatPositionMs(resumePositionMs)
                        )
                    } else {
                        stringResource(R.string.movie_detail_play)
                    }
                )
            }
            if (hasTrailer) {
                TvButton(
                    onClick = onWatchTrailer,
                    colors = ButtonDefaults.colors(
                        containerColor = AppColors.surfaceEmphasis,
                        contentColor = AppColors.textPrimary
                    )
                ) {
                    TrailerButtonLabel()
                }
            }
            // The favorite icon and colors come from movie.isFavorite, so they change only when
            // the view model emits a movie with the flag updated.
            TvIconButton(
                onClick = onToggleFavorite,
                colors = ButtonDefaults.colors(
                    containerColor = if (movie.isFavorite) AppColors.brand else AppColors.surfaceEmphasis,
                    contentColor = if (movie.isFavorite) Color.White else AppColors.textSecondary
                )
            ) {
                // The content description names the action the tap performs (add or remove), not
                // the current state.
                Icon(
                    imageVector = if (movie.isFavorite) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
                    contentDescription = stringResource(
                        if (movie.isFavorite) R.string.favorites_remove else R.string.favorites_add
                    )
                )
            }
        }

        // A null or blank plot falls back to a placeholder string, and long plots are cut at six
        // lines.
        Text(
            text = movie.plot?.takeIf { it.isNotBlank() } ?: stringResource(R.string.movie_plot_fallback),
            style = MaterialTheme.typography.bodyLarge,
            color = AppColors.textSecondary,
            maxLines = 6,
            overflow = TextOverflow.Ellipsis
        )
    }
}

// Turns a trailer value into a URL; values without a known prefix are treated as YouTube video ids.
private fun resolveTrailerUrl(rawTrailer: String?): String? {
    // Trimming first means surrounding whitespace never reaches the URL, and null becomes an empty
    // string that is rejected on the next line.
    val trimmed = rawTrailer?.trim().orEmpty()
    if (trimmed.isBlank()) return null
    return when {
        trimmed.startsWith("http://", ignoreCase = true) || trimmed.startsWith("https://", ignoreCase = true) -> trimmed
        trimmed.startsWith("youtu.be/", ignoreCase = true) -> "https://$trimmed"
        trimmed.startsWith("www.youtube.com/", ignoreCase = true) || trimmed.startsWith("youtube.com/", ignoreCase = true) -> "https://$trimmed"
        else -> "https://www.youtube.com/watch?v=$trimmed"
    }
}

/**
 * Every fact row is always shown, with missing values replaced by the unknown label, so the grid
 * keeps the same five rows for every movie.
 */
@Composable
private fun MovieFactGrid(movie: Movie) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        MovieFactRow(stringResource(R.string.movie_detail_director), movie.director)
        MovieFactRow(stringResource(R.string.movie_detail_release_date), movie.releaseDate)
        MovieFactRow(stringResource(R.string.movie_detail_duration), movie.duration)
        MovieFactRow(stringResource(R.string.movie_detail_genre), movie.genre)
        MovieFactRow(stringResource(R.string.movie_detail_cast), movie.cast)
    }
}

@Composable
private fun MovieFactRow(label: String, value: String?) {
    Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
        // Null and blank values both map to the unknown label.
        val displayValue = value?.takeIf { it.isNotBlank() } ?: stringResource(R.string.movie_detail_unknown)
        // The fixed 180dp label width lines the values up in one column across all rows.
        Text(
            text = label,
            style = MaterialTheme.typography.titleMedium,
            color = AppColors.textPrimary,
            modifier = Modifier.width(180.dp)
        )
        Text(
            text = displayValue,
            style = MaterialTheme.typography.bodyLarge,
            color = AppColors.textSecondary,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * The label content is a lambda held on ComposableSingletonsMovieDetailScreenKt, invoked with this
 * RowScope as its receiver.
 */
@Composable
private fun RowScope.BackButtonLabel() = ComposableSingletonsMovieDetailScreenKt.movieDetailBackLabelLambda(this)

/**
 * Same pattern as BackButtonLabel, using that object's trailer label lambda.
 */
@Composable
private fun RowScope.TrailerButtonLabel() = ComposableSingletonsMovieDetailScreenKt.movieDetailTrailerLabelLambda(this)

/**
 * Takes LazyItemScope as its receiver because it is called only inside an item block of the detail
 * list.
 */
@Composable
private fun LazyItemScope.RelatedContentHeader() = ComposableSingletonsMovieDetailScreenKt.movieDetailRelatedHeaderLambda(this)

/**
 * Wraps MovieCard so that a click passes this card's own movie to onPlay.
 */
@Composable
private fun RelatedMovieItem(movie: Movie, onPlay: (Movie) -> Unit) = MovieCard(movie = movie, onClick = { onPlay(movie) })
