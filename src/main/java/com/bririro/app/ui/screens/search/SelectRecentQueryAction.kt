/*
 * Binds one recent query string to the selection callback, so that selecting it needs no argument.
 */
package com.bririro.app.ui.screens.search

internal class SelectRecentQueryAction(
    private val onRecentQuerySelected: (String) -> Unit,
    private val recentQuery: String
) : () -> Unit {
    override fun invoke() = onRecentQuerySelected(recentQuery)
}
