/*
 * Asks the given FocusRequester for focus and returns true unless requestFocus throws. runCatching
 * absorbs any exception.
 */
package com.bririro.app.ui.screens.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.ui.focus.FocusRequester

internal class CategorySearchFocusRequest(
    private val scope: LazyItemScope,
    private val requester: FocusRequester
) : () -> Boolean {
    override fun invoke(): Boolean = runCatching { requester.requestFocus() }.isSuccess
}
