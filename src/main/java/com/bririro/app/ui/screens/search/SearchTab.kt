/*
 * Lists the four search tabs, each paired with the string resource id for its title.
 */
package com.bririro.app.ui.screens.search

import androidx.annotation.StringRes
import com.bririro.app.R

enum class SearchTab(@StringRes val titleRes: Int) {
    ALL(R.string.search_all),
    LIVE(R.string.search_live_tv),
    MOVIES(R.string.search_movies),
    SERIES(R.string.search_series);
}
