package com.bririro.app.ui.screens.dashboard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.ComposableLambdaKt
import androidx.compose.ui.res.StringResources_androidKt

import com.bririro.app.R
import com.bririro.app.ui.components.CategoryRowKt
import com.bririro.app.ui.components.ContinueWatchingRowKt
import com.bririro.domain.model.Channel

import kotlin.NoWhenBranchMatchedException
import kotlin.Unit
import kotlin.jvm.functions.Function3
import kotlin.jvm.functions.Function4

/**
 * Draws one dashboard home section for each lazy-list index. It reads UI state through the State
 * holders at composition time, so recomposition tracks the latest values.
 */
class DashboardHomeItemContent(private val items: List<DashboardHomeSection>, private val onNavigate: (com.bririro.app.navigation.Screen) -> Unit, private val onFavoriteChannelClick: (Channel, List<Channel>) -> Unit, private val uiStateDelegate: State<DashboardUiState>, private val onPlaybackHistoryClick: (com.bririro.app.ui.screens.dashboard.PlaybackHistoryUi) -> Unit, private val onRecentChannelClick: (Channel, List<Channel>) -> Unit, private val recordingChannelIdsDelegate: State<Set<Long>>, private val scheduledChannelIdsDelegate: State<Set<Long>>, private val onMovieClick: (com.bririro.domain.model.Movie) -> Unit, private val onSeriesClick: (com.bririro.domain.model.Series) -> Unit) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changedFlags: Int) {
        ComposerKt.sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty: Int
        // If the scope bits (mask 6) are zero, nothing is known about the scope, so the composer
        // is asked: 4 means changed and 2 means unchanged.
        if ((changedFlags and 6) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changedFlags
        } else {
            dirty = changedFlags
        }
        // The index bits work the same way under mask 48: 32 means changed and 16 means unchanged.
        if ((changedFlags and 48) == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // The body is skipped only when the masked flags equal exactly 146, which includes
        // unchanged scope (2) and unchanged index (16). Bit 1 forces the body to run.
        if (composer.shouldExecute((dirty and 147) != 146, dirty and 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            // Index must be within items, or the list access throws.
            val section = items[index]
            // Each branch sits in its own inner group under this one. If a different section type
            // appears at the same index, its content replaces the old content instead of reusing
            // it.
            composer.startReplaceGroup(-64348199)
            ComposerKt.sourceInformation(composer, "C:DashboardScreen.kt#3uo37b")
            when (section) {
                DashboardHomeSection.LIVE_SHORTCUTS -> {
                    composer.startReplaceGroup(-1664644203)
                    ComposerKt.sourceInformation(composer, "168@7847L49,169@7933L58,171@8094L238,167@7793L561")
                    val title = StringResources_androidKt.stringResource(R.string.dashboard_live_shortcuts, composer, 0)
                    val subtitle = StringResources_androidKt.stringResource(R.string.dashboard_live_shortcuts_subtitle, composer, 0)
                    // Reading value here ties this item's recomposition to changes in the UI
                    // state.
                    val shortcuts = uiStateDelegate.value.liveShortcuts
                    ComposerKt.sourceInformationMarkerStart(composer, -1664634894, "CC(remember):DashboardScreen.kt#9igjgp")
                    // The handler is rebuilt only when onNavigate changes. Otherwise
                    // DashboardShortcutRow gets the same instance on every recomposition.
                    val invalid = composer.changed(onNavigate)
                    var shortcutClick = composer.rememberedValue()
                    if (invalid || shortcutClick == Composer.Empty) {
                        shortcutClick = LiveShortcutsNavigate(onNavigate)
                        composer.updateRememberedValue(shortcutClick)
                    }
                    ComposerKt.sourceInformationMarkerEnd(composer)
                    DashboardScreenKt.DashboardShortcutRow(title, subtitle, shortcuts, shortcutClick as (DashboardLiveShortcut) -> Unit, composer, 0)
                    composer.endReplaceGroup()
                }
                DashboardHomeSection.FAVORITE_CHANNELS -> {
                    composer.startReplaceGroup(-1664624276)
                    ComposerKt.sourceInformation(composer, "179@8471L52,181@8621L88,182@8752L132,178@8418L488")
                    val title = StringResources_androidKt.stringResource(R.string.dashboard_favorite_channels, composer, 0)
                    val channels = uiStateDelegate.value.favoriteChannels
                    ComposerKt.sourceInformationMarkerStart(composer, -1664618180, "CC(remember):DashboardScreen.kt#9igjgp")
                    val invalidNavigate = composer.changed(onNavigate)
                    var seeAll = composer.rememberedValue()
                    if (invalidNavigate || seeAll == Composer.Empty) {
                        seeAll = FavoriteChannelsNavigate(onNavigate)
                        composer.updateRememberedValue(seeAll)
                    }
                    ComposerKt.sourceInformationMarkerEnd(composer)
                    ComposerKt.sourceInformationMarkerStart(composer, -1664613944, "CC(remember):DashboardScreen.kt#9igjgp")
                    // This is keyed on both the callback and the state holder. The State object
                    // itself is captured, not a copy of the favorites list.
                    val invalidClick = composer.changed(onFavoriteChannelClick) or composer.changed(uiStateDelegate)
                    var channelClick = composer.rememberedValue()
                    if (invalidClick || channelClick == Composer.Empty) {
                        channelClick = FavoriteChannelClick(onFavoriteChannelClick, uiStateDelegate)
                        composer.updateRememberedValue(channelClick)
                    }
                    ComposerKt.sourceInformationMarkerEnd(composer)
                    DashboardScreenKt.FavoriteChannelsRow(title, channels, seeAll as () -> Unit, channelClick as (Channel) -> Unit, composer, 0)
                    composer.endReplaceGroup()
                }
                DashboardHomeSection.RECENT_CHANNELS -> {
                    composer.startReplaceGroup(-63191032)
                    ComposerKt.sourceInformation(composer, "188@9013L50,191@9205L85,190@9159L9,192@9313L413,187@8968L758")
                    val title = StringResources_androidKt.stringResource(R.string.dashboard_recent_channels, composer, 0)
                    val recentChannels = uiStateDelegate.value.recentChannels
                    ComposerKt.sourceInformationMarkerStart(composer, -1664599495, "CC(remember):DashboardScreen.kt#9igjgp")
                    val invalid = composer.changed(onNavigate)
                    var seeAll = composer.rememberedValue()
                    if (invalid || seeAll == Composer.Empty) {
                        seeAll = RecentChannelsNavigate(onNavigate)
                        composer.updateRememberedValue(seeAll)
                    }
                    ComposerKt.sourceInformationMarkerEnd(composer)
                    ComposerKt.sourceInformationMarkerStart(composer, -1664601043, "CC(remember):DashboardScreen.kt#9igjgp")
                    var channelsContentType = composer.rememberedValue()
                    // No key is checked, so RecentChannelsContentType is stored once and reused
                    // for the life of this slot.
                    if (channelsContentType == Composer.Empty) {
                        channelsContentType = RecentChannelsContentType
                        composer.updateRememberedValue(channelsContentType)
                    }
                    ComposerKt.sourceInformationMarkerEnd(composer)
                    // Row items are composed through a remembered composable lambda, which keeps
                    // the item content stable across recompositions of this section.
                    CategoryRowKt.CategoryRow(title, recentChannels, null, seeAll as () -> Unit, channelsContentType as (Any?) -> Any?, null, ComposableLambdaKt.rememberComposableLambda(-738664276, true, RecentChannelsItem(onRecentChannelClick, uiStateDelegate, recordingChannelIdsDelegate, scheduledChannelIdsDelegate), composer, 0x36) as Function3<Any?, Composer, Int, Unit>, composer, 1597440, 36)
                    composer.endReplaceGroup()
                }
                DashboardHomeSection.CONTINUE_WATCHING -> {
                    composer.startReplaceGroup(-1664580699)
                    ComposerKt.sourceInformation(composer, "201@9790L161")
                    // The callback goes straight to the row without being remembered, so its
                    // identity is whatever the caller provides.
                    ContinueWatchingRowKt.ContinueWatchingRow(uiStateDelegate.value.continueWatching, onPlaybackHistoryClick, null, composer, 0, 4)
                    composer.endReplaceGroup()
                }
                DashboardHomeSection.RECENT_MOVIES -> {
                    composer.startReplaceGroup(-62164901)
                    ComposerKt.sourceInformation(composer, "207@10056L48,210@10244L29,209@10198L9,211@10296L198,206@10011L483")
                    val title = StringResources_androidKt.stringResource(R.string.dashboard_recent_movies, composer, 0)
                    val recentMovies = uiStateDelegate.value.recentMovies
                    ComposerKt.sourceInformationMarkerStart(composer, -1664566303, "CC(remember):DashboardScreen.kt#9igjgp")
                    val invalid = composer.changed(onNavigate)
                    var seeAll = composer.rememberedValue()
                    if (invalid || seeAll == Composer.Empty) {
                        seeAll = RecentMoviesNavigate(onNavigate)
                        composer.updateRememberedValue(seeAll)
                    }
                    ComposerKt.sourceInformationMarkerEnd(composer)
                    ComposerKt.sourceInformationMarkerStart(composer, -1664567795, "CC(remember):DashboardScreen.kt#9igjgp")
                    var moviesContentType = composer.rememberedValue()
                    if (moviesContentType == Composer.Empty) {
                        moviesContentType = RecentMoviesContentType
                        composer.updateRememberedValue(moviesContentType)
                    }
                    ComposerKt.sourceInformationMarkerEnd(composer)
                    CategoryRowKt.CategoryRow(title, recentMovies, null, seeAll as () -> Unit, moviesContentType as (Any?) -> Any?, null, ComposableLambdaKt.rememberComposableLambda(-1575728927, true, RecentMoviesItem(onMovieClick), composer, 0x36) as Function3<Any?, Composer, Int, Unit>, composer, 1597440, 36)
                    composer.endReplaceGroup()
                }
                DashboardHomeSection.RECENT_SERIES -> {
                    composer.startReplaceGroup(-61622401)
                    ComposerKt.sourceInformation(composer, "219@10599L48,222@10787L29,221@10741L9,223@10839L322,218@10554L607")
                    val title = StringResources_androidKt.stringResource(R.string.dashboard_recent_series, composer, 0)
                    val recentSeries = uiStateDelegate.value.recentSeries
                    ComposerKt.sourceInformationMarkerStart(composer, -1664548927, "CC(remember):DashboardScreen.kt#9igjgp")
                    val invalid = composer.changed(onNavigate)
                    var seeAll = composer.rememberedValue()
                    if (invalid || seeAll == Composer.Empty) {
                        seeAll = RecentSeriesNavigate(onNavigate)
                        composer.updateRememberedValue(seeAll)
                    }
                    ComposerKt.sourceInformationMarkerEnd(composer)
                    ComposerKt.sourceInformationMarkerStart(composer, -1664550419, "CC(remember):DashboardScreen.kt#9igjgp")
                    var seriesContentType = composer.rememberedValue()
                    if (seriesContentType == Composer.Empty) {
                        seriesContentType = RecentSeriesContentType
                        composer.updateRememberedValue(seriesContentType)
                    }
                    ComposerKt.sourceInformationMarkerEnd(composer)
                    CategoryRowKt.CategoryRow(title, recentSeries, null, seeAll as () -> Unit, seriesContentType as (Any?) -> Any?, null, ComposableLambdaKt.rememberComposableLambda(-303330971, true, RecentSeriesItem(onSeriesClick), composer, 0x36) as Function3<Any?, Composer, Int, Unit>, composer, 1597440, 36)
                    composer.endReplaceGroup()
                }
                else -> {
                    composer.startReplaceGroup(-1664643734)
                    composer.endReplaceGroup()
                    throw NoWhenBranchMatchedException()
                }
            }
            // This closes the outer group opened before the when. The branch's own group has
            // already been closed.
            composer.endReplaceGroup()
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            // When nothing changed, the content already composed for this index is kept as it is.
            composer.skipToGroupEnd()
        }
    }
}
