package com.bririro.app.navigation

import android.net.Uri
import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NamedNavArgument
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.navigation.NavType
import com.bririro.app.ui.screens.home.HomeScreen
import com.bririro.app.ui.screens.multiview.MultiViewScreen
import com.bririro.app.ui.screens.player.PlayerScreen
import com.bririro.app.ui.screens.dashboard.DashboardScreen
import com.bririro.app.ui.screens.epg.EpgScreen
import com.bririro.app.ui.screens.movies.MovieDetailScreen
import com.bririro.app.ui.screens.movies.MoviesScreen
import com.bririro.app.ui.screens.plugins.PluginsScreen
import com.bririro.app.ui.screens.provider.ProviderSetupScreen
import com.bririro.app.ui.screens.search.SearchScreen
import com.bririro.app.ui.screens.settings.SettingsScreen
import com.bririro.app.ui.screens.settings.parental.ParentalControlGroupScreen
import com.bririro.app.ui.screens.series.SeriesDetailScreen
import com.bririro.app.ui.screens.series.SeriesScreen
import com.bririro.app.ui.screens.welcome.WelcomeScreen
import com.bririro.domain.model.ContentType

@Composable
fun AppNavHost(
    navController: NavHostController = rememberNavController(),
    externalRequest: ExternalNavigationRequest? = null,
    onExternalRequestHandled: () -> Unit = {}
) {
    NavHost(navController = navController, startDestination = Screen.Welcome.route) {
        screen(Screen.Welcome.route) {
            WelcomeScreen(
                onAddSource = { navController.navigate(Screen.ProviderSetup.route) },
                onSourceSaved = {
                    // A screen an outside request opened on top of the start stays; back leads on.
                    if (navController.currentDestination?.route == Screen.Welcome.route) {
                        navController.navigate(Screen.Dashboard.route) { popUpTo(Screen.Welcome.route) { inclusive = true } }
                    }
                }
            )
        }
        screen(Screen.Dashboard.route) {
            DashboardScreen(
                onNavigate = navController::navigateIfPresent,
                onPlayChannel = { channel, _ ->
                    navController.navigateIfPresent(
                        Routes.player(PlayerNavigationRequest(channel.streamUrl, channel.name, channel.id, channel.providerId, ContentType.LIVE.name, channel.logoUrl))
                    )
                },
                onPlay = { navController.navigateIfPresent(Routes.player(it)) },
                onMovieClick = { navController.navigate(Routes.movieDetail(it.id)) },
                onSeriesClick = { navController.navigate(Routes.seriesDetail(it.id)) }
            )
        }
        screen(Routes.EPG) {
            EpgScreen(onPlay = { navController.navigateIfPresent(Routes.player(it)) })
        }
        screen(Routes.SERIES) {
            SeriesScreen(onSeriesClick = { navController.navigate(Routes.seriesDetail(it)) })
        }
        screen(Routes.SERIES_DETAIL) {
            SeriesDetailScreen(
                onPlay = { navController.navigateIfPresent(Routes.player(it)) },
                onBack = { navController.popBackStack() }
            )
        }
        screen("${Screen.ProviderSetup.route}?$IMPORT_URI={$IMPORT_URI}&providerId={providerId}") { entry ->
            ProviderSetupScreen(
                onSaved = { navController.popBackStack() },
                importUri = entry.arguments?.getString(IMPORT_URI),
                providerId = entry.arguments?.getString("providerId")?.toLongOrNull()
            )
        }
        screen(Screen.Movies.route) {
            MoviesScreen(onMovieClick = { navController.navigate(Routes.movieDetail(it.id)) })
        }
        screen(Screen.MovieDetail.route) {
            MovieDetailScreen(
                onPlay = { movie ->
                    navController.navigateIfPresent(
                        Routes.player(
                            PlayerNavigationRequest(
                                streamUrl = movie.streamUrl,
                                title = movie.name,
                                contentId = movie.id,
                                providerId = movie.providerId,
                                contentType = ContentType.MOVIE.name,
                                posterUrl = movie.posterUrl
                            )
                        )
                    )
                },
                onBack = { navController.popBackStack() }
            )
        }
        screen(Routes.SEARCH_WITH_QUERY) {
            SearchScreen(
                onChannelClick = {
                    navController.navigateIfPresent(
                        Routes.player(PlayerNavigationRequest(it.streamUrl, it.name, it.id, it.providerId, ContentType.LIVE.name, it.logoUrl))
                    )
                },
                onMovieClick = { navController.navigate(Routes.movieDetail(it.id)) },
                onSeriesClick = { navController.navigate(Routes.seriesDetail(it.id)) }
            )
        }
        screen("${Screen.Settings.route}?$RESTORE_URI={$RESTORE_URI}") { entry ->
            SettingsScreen(
                onAddProvider = { navController.navigate(Screen.ProviderSetup.route) },
                onEditProvider = { navController.navigate(Routes.editProvider(it.id)) },
                onNavigateToParentalControl = { navController.navigate(Routes.parentalControls(it)) },
                onNavigateToPlugins = { navController.navigate(Routes.PLUGINS) },
                restoreUri = entry.arguments?.getString(RESTORE_URI)
            )
        }
        screen("${Routes.LIVE_TV}?categoryId={categoryId}", listOf(navArgument("categoryId") { type = NavType.StringType; nullable = true })) {
            HomeScreen(
                onChannelClick = { channel ->
                    navController.navigateIfPresent(
                        Routes.player(PlayerNavigationRequest(channel.streamUrl, channel.name, channel.id, channel.providerId, ContentType.LIVE.name, channel.logoUrl))
                    )
                },
                onNavigate = navController::navigateIfPresent
            )
        }
        screen(Routes.MULTI_VIEW) {
            MultiViewScreen()
        }
        screen(Screen.Player.route, PLAYER_ARGUMENTS) {
            PlayerScreen(onBack = { navController.popBackStack() }, onNavigate = navController::navigateIfPresent)
        }
        screen(Routes.PLUGINS) { PluginsScreen() }
        screen("${Routes.PARENTAL_CONTROLS}/{providerId}") { entry ->
            ParentalControlGroupScreen(providerId = entry.arguments?.getString("providerId")!!.toLong())
        }
    }
    LaunchedEffect(externalRequest) {
        externalRequest?.let {
            navController.open(it)
            onExternalRequestHandled()
        }
    }
}

private const val IMPORT_URI = "importUri"
private const val RESTORE_URI = "restoreUri"

/** Opens what an outside request asks for; a screen not in the graph stays inert. */
private fun NavController.open(request: ExternalNavigationRequest) = when (request) {
    is ExternalNavigationRequest.Destination -> navigateIfPresent(request.destination.route)
    is ExternalNavigationRequest.Search -> navigateIfPresent("${Routes.SEARCH}?query=${Uri.encode(request.query)}")
    is ExternalNavigationRequest.Player -> navigateIfPresent(Routes.player(request.request))
    is ExternalNavigationRequest.ImportM3u -> navigate("${Screen.ProviderSetup.route}?$IMPORT_URI=${Uri.encode(request.uri)}")
    is ExternalNavigationRequest.ImportBackup -> navigate("${Screen.Settings.route}?$RESTORE_URI=${Uri.encode(request.uri)}")
}

/** Opens [route] when its screen is in the graph; a link to a screen not there stays inert. */
internal fun NavController.navigateIfPresent(route: String) {
    if (graph.any { it.route?.substringBefore('?') == route.substringBefore('?') }) navigate(route)
}

/**
 * A destination whose view models (hiltViewModel() included) are made by the activity's factory
 * and kept in the back stack entry's store.
 */
private fun NavGraphBuilder.screen(route: String, arguments: List<NamedNavArgument> = emptyList(), content: @Composable (NavBackStackEntry) -> Unit) {
    composable(route, arguments) { entry ->
        val activityFactory = (LocalActivity.current as HasDefaultViewModelProviderFactory).defaultViewModelProviderFactory
        val owner = remember(entry) {
            object : ViewModelStoreOwner by entry, HasDefaultViewModelProviderFactory {
                override val defaultViewModelProviderFactory: ViewModelProvider.Factory = activityFactory
                override val defaultViewModelCreationExtras: CreationExtras = entry.defaultViewModelCreationExtras
            }
        }
        CompositionLocalProvider(LocalViewModelStoreOwner provides owner) { content(entry) }
    }
}

/** The player's query arguments, named as [PlayerNavigationRequest]'s fields; all read as text. */
private val PLAYER_ARGUMENTS = listOf(
    "streamUrl", "title", "contentId", "providerId", "contentType", "posterUrl", "seriesId", "seasonNumber", "episodeNumber"
).map { name -> navArgument(name) { type = NavType.StringType; nullable = true } }
