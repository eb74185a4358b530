package com.bririro.app.navigation

object Routes {
    const val WELCOME = "welcome"
    const val PROVIDER_SETUP = "provider_setup"
    const val DASHBOARD = "dashboard"
    const val MOVIES = "movies"
    const val SERIES = "series"
    const val LIVE_TV = "live_tv"
    const val MULTI_VIEW = "multi_view"

    fun liveTv(categoryId: Long): String = "$LIVE_TV?categoryId=$categoryId"
}

/** The app's destinations, each with the route the NavHost registers it under. */
sealed class Screen(val route: String) {
    data object Welcome : Screen(Routes.WELCOME)
    data object ProviderSetup : Screen(Routes.PROVIDER_SETUP)
    data object Dashboard : Screen(Routes.DASHBOARD)
}
