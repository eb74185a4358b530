/*
 * Exposes the view model's request for more channels as a callback.
 */
package com.bririro.app.ui.screens.epg

internal class RequestMoreChannelsAction(
    private val viewModel: EpgViewModel
) : () -> Unit {
    override fun invoke() = viewModel.requestMoreChannels()
}
