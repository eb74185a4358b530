/*
 * Keeps composable lambdas as object properties, so each call site reuses one lambda instance
 * instead of building a new one. Each of the four LazyItemScope lambdas renders SearchMessageState
 * with a title and subtitle string resource. The BoxScope lambda draws a Close icon. Strings are
 * resolved with stringResource during composition, so they follow the current configuration.
 */
package com.bririro.app.ui.screens.search

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.tv.material3.Icon

import com.bririro.app.R

/**
 * Shared composable lambdas for the search list's message states and the dismiss icon.
 */
object ComposableSingletonsSearchScreenKt {

    internal val noProviderMessageContent: @Composable LazyItemScope.() -> Unit = {
        SearchMessageState(
            title = stringResource(R.string.search_no_provider_title),
            subtitle = stringResource(R.string.search_no_provider_subtitle),
        )
    }

    internal val readyMessageContent: @Composable LazyItemScope.() -> Unit = {
        SearchMessageState(
            title = stringResource(R.string.search_ready_title),
            subtitle = stringResource(R.string.search_type_to_search),
        )
    }

    internal val loadingMessageContent: @Composable LazyItemScope.() -> Unit = {
        SearchMessageState(
            title = stringResource(R.string.search_loading_title),
            subtitle = stringResource(R.string.search_loading_subtitle),
        )
    }

    internal val errorMessageContent: @Composable LazyItemScope.() -> Unit = {
        SearchMessageState(
            title = stringResource(R.string.search_error_title),
            subtitle = stringResource(R.string.search_error_subtitle),
        )
    }

    /**
     * The contentDescription gives the icon an accessibility label taken from the dismiss string
     * resource.
     */
    internal val dismissIconContent: @Composable BoxScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = stringResource(R.string.search_actions_dismiss),
        )
    }
}
