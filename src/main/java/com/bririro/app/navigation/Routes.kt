/*
 * Builds the navigation route strings. Constants name each destination, and helper functions fill
 * in an id or a query argument. Screen pairs each destination with the pattern the NavHost
 * registers. A route built by a helper has to match its pattern: player() writes the argument
 * names that Screen.Player declares, and movieDetail() fills the {id} slot of Screen.MovieDetail.
 */
package com.bririro.app.navigation

import android.net.Uri

object Routes {
    const val WELCOME = "welcome"
    const val PROVIDER_SETUP = "provider_setup"
    const val DASHBOARD = "dashboard"
    const val MOVIES = "movies"
    const val SERIES = "series"
    const val SERIES_DETAIL = "series_detail/{id}"
    const val LIVE_TV = "live_tv"
    const val MULTI_VIEW = "multi_view"
    const val EPG = "guide"
    const val SEARCH = "search"
    const val SEARCH_WITH_QUERY = "$SEARCH?query={query}"
    const val SETTINGS = "settings"
    const val PLAYER = "player"
    const val MOVIE_DETAIL = "movie_detail"
    const val PARENTAL_CONTROLS = "parental_controls"
    const val PLUGINS = "plugins"

    /**
     * Both helpers give the query-argument form, so liveTv(7) is "live_tv?categoryId=7".
     */
    fun liveTv(categoryId: Long): String = "$LIVE_TV?categoryId=$categoryId"
    fun editProvider(providerId: Long): String = "$PROVIDER_SETUP?providerId=$providerId"

    fun movieDetail(movieId: Long): String = "$MOVIE_DETAIL/$movieId"
    /**
     * Fills the {id} slot of SERIES_DETAIL, so seriesDetail(12) gives "series_detail/12".
     */
    fun seriesDetail(id: Long): String = "series_detail/$id"
    fun parentalControls(providerId: Long): String = "$PARENTAL_CONTROLS/$providerId"

    /** The player's route for [request]: each set field a query argument, named as the field. */
    fun player(request: PlayerNavigationRequest): String = with(request) {
        // Null fields are dropped, and each remaining value is run through Uri.encode, so slashes,
        // colons and spaces in a URL or title stay inside one argument. A request with no poster
        // or episode fields gives
        // "player?streamUrl=…&title=…&contentId=5&providerId=2&contentType=…".
        listOf(
            "streamUrl" to streamUrl, "title" to title, "contentId" to contentId, "providerId" to providerId,
            "contentType" to contentType, "posterUrl" to posterUrl, "seriesId" to seriesId,
            "seasonNumber" to seasonNumber, "episodeNumber" to episodeNumber
        ).filter { it.second != null }
            .joinToString("&", prefix = "$PLAYER?") { (name, value) -> "$name=${Uri.encode(value.toString())}" }
    }
}

/** The app's destinations, each with the route the NavHost registers it under. */
sealed class Screen(val route: String) {
    data object Welcome : Screen(Routes.WELCOME)
    data object ProviderSetup : Screen(Routes.PROVIDER_SETUP)
    data object Dashboard : Screen(Routes.DASHBOARD)
    data object Movies : Screen(Routes.MOVIES)
    data object MovieDetail : Screen("${Routes.MOVIE_DETAIL}/{id}")
    data object Settings : Screen(Routes.SETTINGS)
    /**
     * The argument names in this pattern have to match the names player() writes, one for one.
     */
    data object Player : Screen(
        "${Routes.PLAYER}?streamUrl={streamUrl}&title={title}&contentId={contentId}&providerId={providerId}&contentType={contentType}" +
            "&posterUrl={posterUrl}&seriesId={seriesId}&seasonNumber={seasonNumber}&episodeNumber={episodeNumber}"
    )
}
