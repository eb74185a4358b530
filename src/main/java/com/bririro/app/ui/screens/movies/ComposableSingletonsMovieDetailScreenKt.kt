/*
 * Holds three fixed composable lambdas that draw localized text: two button labels that run in a
 * RowScope and one section header that runs in a LazyItemScope.
 */
package com.bririro.app.ui.screens.movies

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text

import com.bririro.app.R
import com.bririro.app.ui.design.AppColors

internal object ComposableSingletonsMovieDetailScreenKt {

    val movieDetailTrailerLabelLambda: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(id = R.string.movie_detail_trailer)
        )
    }

    val movieDetailBackLabelLambda: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(id = R.string.movie_detail_back)
        )
    }

    /**
     * Unlike the two labels, the header sets its own color and title typography, so it does not
     * take its look from the text defaults of the place that shows it.
     */
    val movieDetailRelatedHeaderLambda: @Composable (LazyItemScope.() -> Unit) = {
        Text(
            text = stringResource(id = R.string.movie_detail_related),
            color = AppColors.textPrimary,
            style = MaterialTheme.typography.titleMedium
        )
    }
}
