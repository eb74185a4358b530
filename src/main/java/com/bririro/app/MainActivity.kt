package com.bririro.app

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import com.bririro.app.ui.screens.multiview.MultiViewViewModel
import com.bririro.app.navigation.AppNavHost
import com.bririro.app.navigation.ExternalNavigationRequest
import com.bririro.app.navigation.toExternalNavigationRequest
import com.bririro.app.ui.screens.dashboard.DashboardViewModel
import com.bririro.app.ui.screens.epg.EpgViewModel
import com.bririro.app.ui.screens.home.HomeViewModel
import com.bririro.app.ui.screens.movies.MovieDetailViewModel
import com.bririro.app.ui.screens.movies.MoviesViewModel
import com.bririro.app.ui.screens.player.PlayerViewModel
import com.bririro.app.ui.screens.plugins.PluginsViewModel
import com.bririro.app.ui.screens.provider.ProviderSetupViewModel
import com.bririro.app.ui.screens.search.SearchViewModel
import com.bririro.app.ui.screens.settings.InternetSpeedTestRunner_Factory
import com.bririro.app.ui.screens.settings.SettingsViewModel
import com.bririro.app.ui.screens.settings.parental.ParentalControlGroupViewModel
import com.bririro.app.ui.screens.series.SeriesDetailViewModel
import com.bririro.app.ui.screens.series.SeriesViewModel
import com.bririro.app.ui.screens.welcome.WelcomeViewModel
import com.bririro.app.ui.theme.BririroTheme
import com.bririro.player.PlayerEngine
import dagger.hilt.internal.GeneratedComponentManager

class MainActivity : ComponentActivity(), GeneratedComponentManager<Any> {
    private val component = ManualHiltActivityComponent()

    override fun generatedComponent(): Any = component

    /** The app's navigation, for dialogs that open a route (the recording browser plays through it). */
    var navController: NavHostController? = null
        private set

    /** Builds every view model with its dependencies from the application's object graph. */
    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() {
            val app = application as BririroApplication
            return viewModelFactory {
                initializer { WelcomeViewModel(app.database.providerDao()) }
                initializer {
                    val db = app.database
                    DashboardViewModel(
                        providerDao = db.providerDao(),
                        channelDao = db.channelDao(),
                        categoryDao = db.categoryDao(),
                        movieDao = db.movieDao(),
                        seriesDao = db.seriesDao(),
                        playbackHistoryDao = db.playbackHistoryDao(),
                        recordingScheduleDao = db.recordingScheduleDao(),
                        favoriteRepository = app.favoriteRepository,
                        syncManager = app.syncManager
                    )
                }
                initializer {
                    val db = app.database
                    MoviesViewModel(
                        providerDao = db.providerDao(),
                        categoryDao = db.categoryDao(),
                        movieDao = db.movieDao(),
                        playbackHistoryDao = db.playbackHistoryDao(),
                        favoriteRepository = app.favoriteRepository,
                        preferencesRepository = app.preferencesRepository
                    )
                }
                initializer {
                    MovieDetailViewModel(
                        savedStateHandle = createSavedStateHandle(),
                        providerDao = app.database.providerDao(),
                        movieDao = app.database.movieDao(),
                        playbackHistoryDao = app.database.playbackHistoryDao(),
                        favoriteRepository = app.favoriteRepository,
                        xtreamClient = app.xtreamClient,
                        syncManager = app.syncManager
                    )
                }
                initializer {
                    ProviderSetupViewModel(
                        providerDao = app.database.providerDao(),
                        onboardingDao = app.database.xtreamLiveOnboardingDao(),
                        xtreamClient = app.xtreamClient,
                        stalkerClient = app.stalkerClient,
                        playlistFetcher = app.playlistFetcher,
                        credentialCipher = app.credentialCipher,
                        syncManager = app.syncManager,
                        dnsConfigManager = app.dnsConfigManager,
                        driveAuthState = app.driveAuthState
                    )
                }
                initializer {
                    val db = app.database
                    EpgViewModel(
                        db.providerDao(), db.categoryDao(), db.channelDao(), db.programDao(), app.favoriteRepository, app.channelRepository,
                        app.getCustomCategories, db.combinedM3uProfileDao(), app.preferencesRepository, app.syncManager, app.recordingManager, app.programReminderManager, app.epgSourceRepository
                    )
                }
                initializer {
                    val db = app.database
                    SettingsViewModel(
                        app = app,
                        providerDao = db.providerDao(),
                        channelDao = db.channelDao(),
                        categoryDao = db.categoryDao(),
                        movieDao = db.movieDao(),
                        playbackHistoryDao = db.playbackHistoryDao(),
                        recordingScheduleDao = db.recordingScheduleDao(),
                        preferences = app.preferencesRepository,
                        syncManager = app.syncManager,
                        syncMetadataRepository = app.syncMetadataRepository,
                        okHttpClient = app.okHttpClient,
                        speedTestRunner = InternetSpeedTestRunner_Factory.newInstance(app, app.okHttpClient),
                        backupManager = app.backupManager,
                        driveAuthState = app.driveAuthState,
                        epgSourceRepository = app.epgSourceRepository
                    )
                }
                initializer {
                    ParentalControlGroupViewModel(
                        categoryDao = app.database.categoryDao(),
                        preferences = app.preferencesRepository
                    )
                }
                initializer {
                    val db = app.database
                    SeriesViewModel(
                        providerDao = db.providerDao(),
                        seriesDao = db.seriesDao(),
                        categoryDao = db.categoryDao(),
                        playbackHistoryDao = db.playbackHistoryDao(),
                        favoriteRepository = app.favoriteRepository,
                        preferencesRepository = app.preferencesRepository
                    )
                }
                initializer {
                    val db = app.database
                    SeriesDetailViewModel(
                        savedStateHandle = createSavedStateHandle(),
                        seriesDao = db.seriesDao(),
                        episodeDao = db.episodeDao(),
                        playbackHistoryDao = db.playbackHistoryDao(),
                        favoriteRepository = app.favoriteRepository,
                        syncManager = app.syncManager
                    )
                }
                initializer {
                    val db = app.database
                    HomeViewModel(
                        app, createSavedStateHandle(), db.providerDao(), db.categoryDao(), db.channelDao(), app.preferencesRepository,
                        app.favoriteRepository, db.favoriteDao(), app.getCustomCategories, db.playbackHistoryDao(), db.combinedM3uProfileDao()
                    )
                }
                initializer {
                    MultiViewViewModel(app, app.database.providerDao(), app.preferencesRepository, app.multiViewManager) { PlayerEngine(app) }
                }
                initializer {
                    val db = app.database
                    PlayerViewModel(
                        savedStateHandle = createSavedStateHandle(),
                        playerEngine = PlayerEngine(app),
                        preferencesRepository = app.preferencesRepository,
                        channelRepository = app.channelRepository,
                        epgRepository = app.epgRepository,
                        providerDao = db.providerDao(),
                        channelDao = db.channelDao(),
                        categoryDao = db.categoryDao(),
                        playbackHistoryDao = db.playbackHistoryDao(),
                        stalkerClient = app.stalkerClient,
                        episodeDao = db.episodeDao(),
                        syncManager = app.syncManager,
                        recordingManager = app.recordingManager,
                        castManager = app.castManager
                    )
                }
                initializer { PluginsViewModel(app, app.okHttpClient) }
                initializer {
                    val db = app.database
                    SearchViewModel(
                        savedStateHandle = createSavedStateHandle(),
                        providerDao = db.providerDao(),
                        categoryDao = db.categoryDao(),
                        channelDao = db.channelDao(),
                        movieDao = db.movieDao(),
                        seriesDao = db.seriesDao(),
                        favoriteRepository = app.favoriteRepository,
                        recordingScheduleDao = db.recordingScheduleDao(),
                        preferencesRepository = app.preferencesRepository
                    )
                }
            }
        }

    /** The cast route chooser; the cast stand-in finds no route, so it says so. */
    fun openCastRouteChooser() {
        val app = application as BririroApplication
        if (app.castManager.availableRoutes().isEmpty()) Toast.makeText(this, "No cast devices found", Toast.LENGTH_SHORT).show()
    }

    /** The player does not enter picture-in-picture here, so there is no PiP state to clear. */
    fun clearPlayerPictureInPictureState() = Unit
    /** What a deep link or an opened file asks for, until the NavHost has opened it. */
    private var externalRequest by mutableStateOf<ExternalNavigationRequest?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) externalRequest = intent.toExternalNavigationRequest()
        setContent {
            BririroTheme {
                AppNavHost(rememberNavController().also { navController = it }, externalRequest) { externalRequest = null }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        externalRequest = intent.toExternalNavigationRequest()
    }
}
