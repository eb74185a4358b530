package com.bririro.app.navigation

sealed interface ExternalNavigationRequest {
    data class Destination(val destination: ExternalDestination) : ExternalNavigationRequest
    data class Search(val query: String) : ExternalNavigationRequest
    data class Player(val request: PlayerNavigationRequest) : ExternalNavigationRequest
    data class ImportM3u(val uri: String) : ExternalNavigationRequest
    data class ImportBackup(val uri: String) : ExternalNavigationRequest
}

/** The screens an outside request can open, each with the route it opens. */
enum class ExternalDestination(val route: String) {
    DASHBOARD(Routes.DASHBOARD),
    LIVE_TV(Routes.LIVE_TV),
    GUIDE(Routes.EPG),
    MOVIES(Routes.MOVIES),
    SERIES(Routes.SERIES),
    SEARCH(Routes.SEARCH),
    SETTINGS(Routes.SETTINGS),
    PROVIDER_SETUP(Routes.PROVIDER_SETUP);

    /** The deep link that opens this screen through MainActivity. */
    val deepLink: String get() = DEEP_LINK_PREFIX + route
}
