/*
 * Wraps five Compose state holders in a function object that takes a Channel, so it can be passed
 * wherever a (Channel) -> Unit is expected; each call forwards the channel together with those
 * states to showChannelActions.
 */
package com.bririro.app.ui.screens.search

import androidx.compose.runtime.MutableState
import com.bririro.domain.model.Channel
import com.bririro.domain.model.Movie
import com.bririro.domain.model.Series

internal class ChannelActionsOpener(private val actionsChannel: MutableState<Channel?>, private val actionsMovie: MutableState<Movie?>, private val actionsSeries: MutableState<Series?>, private val actionsIsFavorite: MutableState<Boolean>, private val showActionsDialog: MutableState<Boolean>) : Function1<Channel, Unit> {
    public override operator fun invoke(channel: Channel) {
        showChannelActions(actionsChannel, actionsMovie, actionsSeries, actionsIsFavorite, showActionsDialog, channel)
    }
}
