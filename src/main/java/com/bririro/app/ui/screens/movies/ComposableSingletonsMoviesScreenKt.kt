/*
 * Holds fixed composable lambdas for a movie listing: a message for a grid cell when a category
 * has no movies, and two white loading spinners, one sized for a list row and one for a grid cell.
 */
package com.bririro.app.ui.screens.movies

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.bririro.app.R
import com.bririro.app.ui.components.shell.AppMessageState

internal object ComposableSingletonsMoviesScreenKt {

    val moviesEmptyCategoryLambda: @Composable (LazyGridItemScope.() -> Unit) = {
        AppMessageState(
            title = stringResource(id = R.string.movies_no_found),
            subtitle = stringResource(id = R.string.vod_classic_empty_category)
        )
    }

    /**
     * The spinner fills the row's width with 24 dp of vertical padding, so the row is about 80 dp
     * tall: the 32 dp indicator plus 24 dp above and below.
     */
    val moviesLoadingRowLambda: @Composable (LazyItemScope.() -> Unit) = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 24.dp),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(32.dp),
                color = Color.White
            )
        }
    }

    /**
     * The fixed 320 dp height sets the grid cell's size whatever the spinner needs, and the
     * spinner keeps its default size here.
     */
    val moviesLoadingGridItemLambda: @Composable (LazyGridItemScope.() -> Unit) = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(320.dp),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator(color = Color.White)
        }
    }
}
