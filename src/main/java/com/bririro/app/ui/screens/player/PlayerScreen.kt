/*
 * Builds the full-screen TV player in Compose. It collects the view model's and the player
 * engine's flows into state and keeps local flags for dialogs and menus. One set of MutableState
 * objects is handed to the key handlers, the back handler, the overlays and the dialogs, so a flag
 * set in one place opens or closes UI everywhere. Some view-model flags are bridged into
 * MutableState through asMutableState, so writes go straight back to the view model. Focus follows
 * whichever overlay is visible. Dialogs are composed after the main Box, so they draw above the
 * picture and the overlays.
 */
package com.bririro.app.ui.screens.player

import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.bririro.app.MainActivity
import com.bririro.app.cast.CastConnectionState
import com.bririro.app.ui.components.PlayerRenderView
import com.bririro.app.ui.design.AppColors
import com.bririro.app.ui.notifications.NotificationPermissionGate
import com.bririro.app.ui.notifications.rememberNotificationPermissionGate
import com.bririro.app.ui.screens.player.overlay.CategoryListOverlay
import com.bririro.app.ui.screens.player.overlay.ChannelInfoOverlay
import com.bririro.app.ui.screens.player.overlay.EpgOverlay
import com.bririro.domain.model.Category
import com.bririro.domain.model.Channel
import com.bririro.domain.model.Program
import com.bririro.domain.model.RecordingItem
import com.bririro.domain.model.VideoFormat
import com.bririro.player.PlaybackState
import com.bririro.player.PlayerEngine
import com.bririro.player.PlayerTrack
import com.bririro.player.TrackType
import kotlinx.coroutines.flow.MutableStateFlow

// Overlay content blocks of the player screen: the category list overlay and the EPG overlay,
// with their callbacks.

@Composable
fun categoryOverlayContent(
    requester: FocusRequester,
    filterModeState: State<Int>,
    model: PlayerViewModel,
    categoriesState: State<List<Category>>,
    selectedIdState: State<Long>,
    scope: AnimatedVisibilityScope
) {
    // Reading the State values here subscribes this composable, so a new category list or
    // selection recomposes only this overlay block.
    val categories = categoriesState.value
    val selectedId = selectedIdState.value
    // Adult or user-protected categories count as locked while the filter mode is 1 or 2.
    val filter = remember(filterModeState) {
        { category: Category ->
            val mode = filterModeState.value
            // The lambda reads the mode when it is called, not when it is remembered, so it stays
            // current without being recreated. With mode 2, an adult category gives true. With
            // mode 0 or 3, every category gives false.
            1 <= mode && mode < 3 && (category.isAdult || category.isUserProtected)
        }
    }
    // Keyed on the model only, so the overlay gets the same callback instance on every
    // recomposition while the view model stays the same.
    val onSelect = remember(model) {
        { category: Category ->
            model.selectCategoryFromOverlay(category)
        }
    }
    val onClose = remember(model) {
        { model.closeOverlays() }
    }
    val onCallback = remember(model) {
        // A bound reference to the view model's handler; the overlay forwards its extra actions
        // through it.
        model::onCategoryOverlayAction
    }
    // The filter marks locked categories for the overlay; it does not remove them from the list.
    CategoryListOverlay(categories, selectedId, requester, filter, onSelect, onClose, onCallback)
}

/**
 * Marks the EPG as hidden before closing the overlays. While the flag is true, the EPG
 * AnimatedVisibility in PlayerScreen stays closed even if showEpg is still true.
 */
private fun hideEpgAndClose(model: PlayerViewModel, flag: MutableState<Boolean>) {
    // The flag is only cleared by PlayerScreen's effect when showEpg next becomes true.
    flag.value = true
    model.closeOverlays()
}

@Composable
fun epgOverlayContent(
    model: PlayerViewModel,
    channelState: State<Channel>,
    indexState: State<Int>,
    programState: State<Program>,
    nextProgramState: State<Program>,
    programsState: State<List<Program>>,
    flagState: MutableState<Boolean>,
    scope: AnimatedVisibilityScope
) {
    // Each read subscribes this block, so a channel or programme change recomposes only the EPG
    // content.
    val channel = channelState.value
    val index = indexState.value
    val program = programState.value
    val nextProgram = nextProgramState.value
    val programs = programsState.value
    val onClose = remember(model) {
        { model.closeOverlays() }
    }
    // The hide path differs from onClose only by setting the hidden flag first.
    val onHide = remember(model) {
        { hideEpgAndClose(model, flagState) }
    }
    val onCallback = remember(model) {
        // A bound reference, so EPG actions reach the view model without a new lambda on each
        // recomposition.
        model::onEpgOverlayAction
    }
    // The current and next programme are never null here: PlayerScreen passes a placeholder
    // programme when there is none.
    EpgOverlay(channel, index, program, nextProgram, programs, onClose, onHide, onCallback)
}

// Content of the channel info overlay: reads the screen state and passes it,
// together with the callbacks, to ChannelInfoOverlay.
@Composable
private fun AnimatedVisibilityScope.PlayerOverlayContent(
    activity: MainActivity,
    model: PlayerViewModel,
    rootFocusRequester: FocusRequester,
    overlayCurrentChannel: Channel?,
    overlayChannelIndex: Int,
    overlayCurrentProgram: Program?,
    overlayNextProgram: Program?,
    overlayCurrentCategoryName: String?,
    overlayRecording: RecordingItem?,
    notificationPermissionGate: NotificationPermissionGate,
    resolvedOverlayAspectRatio: AspectRatio,
    resolvedOverlayVideoFormat: VideoFormat,
    showControlsOverlay: State<Boolean>,
    showChannelInfo: MutableState<Boolean>,
    subtitleTracks: List<PlayerTrack>,
    audioTracks: List<PlayerTrack>,
    videoTracks: List<PlayerTrack>,
    liveTimeshiftAvailable: Boolean,
    isRecording: Boolean,
    showSubtitleMenu: MutableState<Boolean>,
    showAudioMenu: MutableState<Boolean>,
    showVideoMenu: MutableState<Boolean>,
    showAspectMenu: MutableState<Boolean>,
    selectedTrackType: MutableState<TrackType?>,
    showVariantSelection: MutableState<Boolean>,
    hasReceivedPlaybackFrame: Boolean,
    castConnectionState: CastConnectionState,
    timeshiftState: PlayerTimeshiftUiState,
    onExit: () -> Unit
) {
    // Opening the EPG or the last category first closes the channel info overlay, so the two
    // overlays are not shown together. On the video action, a channel without variants opens the
    // VIDEO track dialog; a channel with variants opens the variant picker instead.
    ChannelInfoOverlay(
        currentChannel = overlayCurrentChannel,
        channelIndex = overlayChannelIndex,
        currentProgram = overlayCurrentProgram,
        nextProgram = overlayNextProgram,
        focusRequester = rootFocusRequester,
        currentCategoryName = overlayCurrentCategoryName,
        onDismiss = { model.closeChannelInfoOverlay() },
        onDismissRef = model::hideChannelInfo,
        onOpenEpg = {
            model.closeChannelInfoOverlay()
            model.openEpgOverlay()
        },
        onOpenLastCategory = {
            model.closeChannelInfoOverlay()
            model.openLastVisitedCategory()
        },
        recordingStatus = overlayRecording?.status,
        onRequestNotificationPermission = { notificationPermissionGate.requestPermission() },
        onDismissNotificationNotice = model::dismissNotificationNotice,
        onNotificationPermissionDenied = { notificationPermissionGate.onPermissionResult(false) },
        onNotificationPermissionGranted = { notificationPermissionGate.onPermissionResult(true) },
        onOpenNotificationSettings = { notificationPermissionGate.openNotificationSettings() },
        onRestartProgram = { model.restartCurrentProgram() },
        onDisplayInfo = { showChannelInfo.value = true },
        onToggleAspectRatio = { model.toggleAspectRatio() },
        onToggleDiagnostics = { model.toggleDiagnostics() },
        onToggleOverlay = { model.toggleControls() },
        onOverlayInfoRef = model::showOverlayInfo,
        onOverlayOpenLiveTvRef = model::openLiveTv,
        onOpenGuideRef = model::openGuide,
        overlayIndicatorVisible = showControlsOverlay.value,
        customAspectRatioLabel = resolvedOverlayAspectRatio.modeName,
        liveTimeshiftAvailable = liveTimeshiftAvailable,
        onDisplaySubtitles = { showSubtitleMenu.value = true },
        audioTrackCount = audioTracks.size,
        subtitleCount = subtitleTracks.size,
        videoTrackCount = videoTracks.size,
        variantCount = overlayCurrentChannel?.variants?.size ?: 0,
        isRecording = isRecording,
        onRecordingRef = model::toggleRecording,
        onShowSubtitles = { selectedTrackType.value = TrackType.TEXT },
        onShowAudio = { selectedTrackType.value = TrackType.AUDIO },
        onShowVideo = { if (overlayCurrentChannel?.variants.isNullOrEmpty()) selectedTrackType.value = TrackType.VIDEO else showVariantSelection.value = true },
        onDisplayAudioMenu = { showAudioMenu.value = true },
        onDisplayVideoMenu = { showVideoMenu.value = true },
        hasReceivedPlaybackFrame = hasReceivedPlaybackFrame,
        onExitPlayer = onExit,
        isCastConnected = castConnectionState == CastConnectionState.CONNECTED,
        onCastToDevice = { model.castCurrentMedia { activity.openCastRouteChooser() } },
        onCastRef = model::stopCasting,
        timeshiftState = timeshiftState,
        onAspectMenuVisibleChanged = { showAspectMenu.value = it },
        videoResolution = resolvedOverlayVideoFormat.resolutionLabel.takeIf {
            // The resolution label is passed only when it is non-blank and the format is not
            // empty; otherwise null is passed.
            it.isNotBlank() && !resolvedOverlayVideoFormat.isEmpty
        }
    )
}

/** Reads a view model flag as state; writing it sets the flag in the view model. */
@Composable
private fun MutableStateFlow<Boolean>.asMutableState(): MutableState<Boolean> {
    // The flow is collected with lifecycle awareness, so reading the returned value subscribes the
    // caller to flag changes.
    val state = collectAsStateWithLifecycle()
    // Keyed on the flow, so the wrapper object survives recomposition and is rebuilt only for a
    // different flow.
    return remember(this) {
        object : MutableState<Boolean> {
            /**
             * Reads go through the collected state, while writes go to the flow itself. A written
             * value is therefore seen on the next emission of the collector, not instantly through
             * the getter.
             */
            override var value: Boolean
                get() = state.value
                set(v) { this@asMutableState.value = v }
            /**
             * component1 and component2 allow destructuring as `val (value, setValue) = ...`, as
             * with a normal MutableState.
             */
            override fun component1() = value
            /**
             * The setter lambda routes through the property, so it also writes the flow.
             */
            override fun component2(): (Boolean) -> Unit = { value = it }
        }
    }
}

/** Focuses [requester] when [visible] turns true, once its target is laid out. */
@Composable
private fun FocusWhen(visible: Boolean, requester: FocusRequester) = LaunchedEffect(visible) {
    // The effect restarts whenever visible changes; it does nothing on false, so focus is only
    // pulled when something appears.
    if (visible) {
        // Waiting one frame lets the target composable attach its focusRequester modifier first.
        withFrameNanos { }
        // requestFocus throws if the requester is not attached yet; runCatching drops that failure
        // instead of crashing.
        runCatching { requester.requestFocus() }
    }
}

/**
 * The full-screen player: the picture, the remote-key map, the back chain and the overlays. [onBack]
 * leaves it; [onNavigate] opens another screen (a route).
 */
@Composable
fun PlayerScreen(onBack: () -> Unit, onNavigate: (String) -> Unit, viewModel: PlayerViewModel = hiltViewModel()) {
    val model = viewModel
    // activity can be null, which hides the channel info overlay and leaves the window flags
    // untouched.
    val activity = LocalContext.current.findMainActivity()
    val window = activity?.window
    val gate = rememberNotificationPermissionGate()
    val contentType = model.contentTypeName
    // Live mode depends only on the content type name being exactly "LIVE". It decides the
    // overlay, the title and the seek behaviour below.
    val isLive = contentType == "LIVE"
    // The layout direction is passed to the key handler.
    val isRtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    val engine = model.playerEngine
    // Kept as a State object rather than delegated, because the handlers and the play/pause action
    // read it later at call time.
    val isPlaying = engine.isPlaying.collectAsStateWithLifecycle()
    val videoFormat by engine.videoFormat.collectAsStateWithLifecycle()
    val tracks by model.tracks.collectAsStateWithLifecycle()
    // Flows that are kept as State objects are read inside derivedStateOf or passed down as State,
    // so their readers recompose on their own.
    val currentChannel = model.currentChannelFlow.collectAsStateWithLifecycle()
    val channels = model.channelList.collectAsStateWithLifecycle()
    val categories = model.categories.collectAsStateWithLifecycle()
    val category = model.currentCategory.collectAsStateWithLifecycle()
    val program = model.currentProgram.collectAsStateWithLifecycle()
    val nextProgram = model.nextProgram.collectAsStateWithLifecycle()
    val programs = model.programs.collectAsStateWithLifecycle()
    val episodes by model.episodes.collectAsStateWithLifecycle()
    val currentEpisode by model.currentEpisode.collectAsStateWithLifecycle()
    // These flags live in the view model, so overlay visibility outlives this composition; writes
    // from handlers go straight to the flows.
    val showControls = model.showControls.asMutableState()
    val showChannelInfo = model.showChannelInfoOverlay.asMutableState()
    val showChannelList = model.showChannelListOverlay.asMutableState()
    val showCategoryList = model.showCategoryListOverlay.asMutableState()
    val showEpg = model.showEpgOverlay.asMutableState()
    val showDiagnostics = model.showDiagnostics.asMutableState()
    val notice = model.playerNotice.collectAsStateWithLifecycle()
    val autoPlay = model.autoPlayCountdown.collectAsStateWithLifecycle()
    val resumePrompt by model.resumePrompt.collectAsStateWithLifecycle()
    val numericInput by model.numericChannelInput.collectAsStateWithLifecycle()
    val aspectRatio by model.aspectRatio.collectAsStateWithLifecycle()
    val sleepTimer by model.sleepTimer.collectAsStateWithLifecycle()
    val speed by model.playbackSpeed.collectAsStateWithLifecycle()
    val playbackError by model.playbackError.collectAsStateWithLifecycle()
    val recording by model.activeRecording.collectAsStateWithLifecycle()
    val castState by model.castConnectionState.collectAsStateWithLifecycle()
    val diagnostics by model.playerDiagnostics.collectAsStateWithLifecycle()
    val avOffset by model.audioVideoOffsetUiState.collectAsStateWithLifecycle()
    val timeshift by model.timeshiftUiState.collectAsStateWithLifecycle()
    // The parental level drives both the channel filter and the category lock rule.
    val parentalLevel = model.parentalControlLevelFlow.collectAsStateWithLifecycle()
    val playbackState by engine.playbackState.collectAsStateWithLifecycle()
    val navigationRequest by model.navigationRequest.collectAsStateWithLifecycle()

    // Screen-local dialog state: it is remembered for this composition only and resets when the
    // screen leaves. A non-null track type opens the track dialog for that type.
    val showTrackSelection = remember { mutableStateOf<TrackType?>(null) }
    val showVariantSelection = remember { mutableStateOf(false) }
    val showSpeedSelection = remember { mutableStateOf(false) }
    val showAudioVideoOffsetDialog = remember { mutableStateOf(false) }
    val showStopPlaybackTimerDialog = remember { mutableStateOf(false) }
    val showEpisodePicker = remember { mutableStateOf(false) }
    val showRecordingOptions = remember { mutableStateOf(false) }
    // Set by the channel info overlay's info action and shared with both key handlers.
    val channelInfoSubPanelOpen = remember { mutableStateOf(false) }
    val showSubtitleMenu = remember { mutableStateOf(false) }
    val showAudioMenu = remember { mutableStateOf(false) }
    val showVideoMenu = remember { mutableStateOf(false) }
    val showAspectMenu = remember { mutableStateOf(false) }
    val showErrorRecovery = remember { mutableStateOf(false) }
    // True while the EPG was closed through its hide action.
    val epgHidden = remember { mutableStateOf(false) }
    // Never set here; it is read by the key and pointer handlers and by the controls host.
    val isCatchUp = remember { mutableStateOf(false) }
    // Overlays of other screens' features (reminders, video effects, split view, ...) never open here.
    val noOverlay = remember { mutableStateOf(false) }
    // The recovery dialog opens whenever a new error arrives and closes when the error is cleared.
    LaunchedEffect(playbackError) { showErrorRecovery.value = playbackError != null }
    // The request is cleared in the view model before navigating, so the same route is not handled
    // again.
    LaunchedEffect(navigationRequest) { navigationRequest?.let { model.navigationRequest.value = null; onNavigate(it) } }

    // One requester per focus target; the FocusWhen effects below move focus between them.
    val rootFocus = remember { FocusRequester() }
    val overlayFocus = remember { FocusRequester() }
    val channelListFocus = remember { FocusRequester() }
    val categoryFocus = remember { FocusRequester() }
    val playPauseFocus = remember { FocusRequester() }
    val utilityFocus = remember { FocusRequester() }
    // Only these overlays count; choice dialogs are not part of this check. The value also keys
    // the pointer input, so taps are handled differently while an overlay is up.
    val anyOverlayVisible = showChannelInfo.value || showChannelList.value || showCategoryList.value || showEpg.value ||
        showControls.value || showAudioVideoOffsetDialog.value
    // The root box takes focus back once no overlay and no resume prompt are on screen, so remote
    // keys reach its key handlers again.
    FocusWhen(!anyOverlayVisible && resumePrompt == null, rootFocus)
    FocusWhen(showChannelInfo.value, overlayFocus)
    FocusWhen(showChannelList.value, channelListFocus)
    FocusWhen(showCategoryList.value, categoryFocus)
    FocusWhen(showControls.value, playPauseFocus)

    // The same noOverlay state fills each slot for features this screen does not show, so those
    // checks always read false.
    val handleBackPress: () -> Unit = {
        backPressAction(
            model, onBack, autoPlay, notice, noOverlay, showEpg, noOverlay, showAudioVideoOffsetDialog,
            noOverlay, showChannelList, noOverlay, showStopPlaybackTimerDialog, showTrackSelection,
            showDiagnostics, showChannelInfo, noOverlay, noOverlay, showCategoryList, showControls
        )
    }
    // System and remote back presses go through the same chain as the key handler's back key.
    BackHandler(onBack = handleBackPress)
    // Keyed on the window, so the screen stays on while the player is shown; the returned result
    // runs when the window changes or the screen leaves composition.
    DisposableEffect(window) {
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        PlayerWindowDisposeResult(window)
    }
    // The result runs when the view model changes or the screen leaves composition.
    DisposableEffect(model) { PlayerScreenDisposeResult(activity, model) }

    // Rebuilt on every recomposition with current snapshot values, such as whether an autoplay
    // countdown is running.
    val keyHandler = PlayerKeyHandler(
        model, autoPlay.value != null, contentType, isRtl, episodes.isNotEmpty(), handleBackPress, showTrackSelection,
        showVariantSelection, showSpeedSelection, showAudioVideoOffsetDialog, showStopPlaybackTimerDialog, noOverlay,
        showChannelList, showEpg, showChannelInfo, showDiagnostics, isCatchUp, showControls, showCategoryList,
        channelInfoSubPanelOpen, showEpisodePicker, isPlaying
    )
    // Attached through onPreviewKeyEvent, so it sees keys before any focused overlay child. The
    // keyHandler only gets keys that no focused child consumed.
    val zapHandler = PlayerKeyEventHandler(
        model, autoPlay.value != null, contentType, showChannelList, showCategoryList, showEpg, showDiagnostics, showTrackSelection,
        showVariantSelection, showSpeedSelection, showAudioVideoOffsetDialog, showStopPlaybackTimerDialog, noOverlay,
        noOverlay, noOverlay, showEpisodePicker, showChannelInfo, channelInfoSubPanelOpen
    )
    // derivedStateOf reads the parental level State, so consumers update when the level changes.
    val lockedFilter = remember { derivedStateOf { parentalLevel.value } }
    val visibleChannels = remember {
        // Uses the same rule as the category filter: at level 1 or 2, adult and user-protected
        // channels are dropped; at any other level the list is unchanged.
        derivedStateOf { channels.value.filterNot { lockedFilter.value in 1..2 && (it.isAdult || it.isUserProtected) } }
    }
    // -1 stands for no category selected.
    val selectedCategoryId = remember { derivedStateOf { category.value?.id ?: -1L } }
    // Without a current channel, the EPG gets a placeholder channel built from the screen title,
    // so it never receives null.
    val epgChannel = remember { derivedStateOf { currentChannel.value ?: Channel(0L, 0L, model.title) } }
    // indexOfFirst gives -1 when the current channel is not in the list; coercion turns that into
    // 0, the first channel.
    val channelIndex = remember { derivedStateOf { channels.value.indexOfFirst { it.id == currentChannel.value?.id }.coerceAtLeast(0) } }
    // A placeholder with zero times, used when the guide has no current or next programme.
    val noProgram = Program(providerId = 0L, channelId = "", title = "No information", startTime = 0L, endTime = 0L)
    val epgProgram = remember { derivedStateOf { program.value ?: noProgram } }
    val epgNext = remember { derivedStateOf { nextProgram.value ?: noProgram } }
    // Tracks are split by type on every recomposition; the counts and lists feed the overlay and
    // the controls.
    val audioTracks = tracks.filter { it.type == TrackType.AUDIO }
    val videoTracks = tracks.filter { it.type == TrackType.VIDEO }
    val subtitleTracks = tracks.filter { it.type == TrackType.TEXT }

    // focusRequester comes before focusable, so rootFocus targets this box. Both key modifiers
    // need the box or a child to hold focus.
    Box(
        Modifier.fillMaxSize().background(Color.Black)
            .onPreviewKeyEvent(zapHandler)
            .onKeyEvent(keyHandler)
            .focusRequester(rootFocus)
            .focusable()
            .pointerInput(anyOverlayVisible, PlayerPointerInputHandler(model, anyOverlayVisible, contentType, showControls, isCatchUp))
    ) {
        // The aspect ratio choice is mapped to the render view's resize mode.
        PlayerRenderView(engine, aspectRatio.toPlayerSurfaceResizeMode(), Modifier.fillMaxSize())
        PlayerSubtitles(model, Modifier.align(Alignment.BottomCenter).padding(bottom = 48.dp))
        // The title is always shown for VOD. For live it shows only until the engine reports
        // READY.
        if (!isLive || playbackState != PlaybackState.READY) {
            Text(model.title, Modifier.align(Alignment.TopStart).padding(24.dp), color = AppColors.textSecondary)
        }
        // The condition includes activity != null, which is what the activity!! below relies on.
        AnimatedVisibility(showChannelInfo.value && isLive && activity != null) {
            // channelInfoSubPanelOpen fills the showChannelInfo slot, so the overlay's info action
            // opens the sub-panel flag shared with the key handlers.
            PlayerOverlayContent(
                activity!!, model, overlayFocus, currentChannel.value, channelIndex.value, program.value, nextProgram.value,
                category.value?.name, recording, gate, aspectRatio, videoFormat, showControls, channelInfoSubPanelOpen,
                subtitleTracks, audioTracks, videoTracks, timeshift.available, recording != null, showSubtitleMenu, showAudioMenu,
                showVideoMenu, showAspectMenu, showTrackSelection, showVariantSelection, playbackState == PlaybackState.READY, castState, timeshift, onBack
            )
        }
        AnimatedVisibility(showChannelList.value) {
            // The channel id is read from the flow's current value, defaulting to 0 when there is
            // no channel.
            ChannelListOverlayContent(model.currentChannelFlow.value?.id ?: 0L, model, channelListFocus, channels, visibleChannels, currentChannel, category)
        }
        AnimatedVisibility(showCategoryList.value) {
            // The parental level is passed as the filter mode, so category locking follows the
            // same 1..2 rule as channels.
            categoryOverlayContent(categoryFocus, parentalLevel, model, categories, selectedCategoryId, this)
        }
        // The EPG needs both the view model flag and no local hide.
        AnimatedVisibility(showEpg.value && !epgHidden.value) {
            epgOverlayContent(model, epgChannel, channelIndex, epgProgram, epgNext, programs, epgHidden, this)
        }
        // Each time showEpg turns true, the hide flag is cleared, so a reopened EPG is visible
        // again.
        LaunchedEffect(showEpg.value) { if (showEpg.value) epgHidden.value = false }
        // The clock label is formatted at composition time, so it only changes when this screen
        // recomposes. Record and cast buttons switch between stop and start depending on the
        // current recording or cast state.
        PlayerControlsOverlayHost(
            player = engine, showControls = showControls.value, title = currentChannel.value?.name ?: model.title,
            subtitle = if (isLive) category.value?.name.orEmpty() else "", isLive = isLive, isSeekable = !isLive,
            currentProgram = program.value, currentChannelName = currentChannel.value?.name.orEmpty(),
            currentChannelNumber = currentChannel.value?.number ?: 0, currentTimeLabel = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(java.util.Date()),
            currentIndex = channelIndex.value, channelCount = channels.value.size, zappingCountdown = 0,
            recordingStatus = recording?.status, isPlayingRecording = recording != null, currentVolume = 1f, premiumStatus = null,
            sleepTimerState = sleepTimer, timeshiftState = timeshift, playPauseFocusRequester = playPauseFocus,
            primaryUtilityFocusRequester = utilityFocus, onBack = onBack,
            onTogglePlayback = { playPauseAction(model, isPlaying) },
            onSeekBackward = SeekBackwardAction(model), onSeekForward = SeekForwardAction(model),
            onPreviousChannel = model::playPrevious, onNextChannel = model::playNext,
            onRecord = if (recording != null) StopCurrentRecordingAction(model) else { { recordNowAction(gate, model) } },
            onOpenRecordingOptions = { showRecordingOptions.value = true },
            onAspect = { showAspectMenu.value = true }, onSubtitle = { showTrackSelection.value = TrackType.TEXT },
            onAudioTrack = { showAudioMenu.value = true }, onQuality = { showVideoMenu.value = true },
            onChannelUpFromOverlay = model::playNext, onChannelDownFromOverlay = model::playPrevious, onToggleFavorite = {},
            onShowInfo = model::openChannelInfoOverlay, onSleepTimer = { showStopPlaybackTimerDialog.value = true },
            onCastMedia = if (castState == CastConnectionState.CONNECTED) StopCastingAction(model) else { { castMediaAction(model, activity) } },
            onLockUi = {},
            canTimeshift = isLive && timeshift.available, showSubtitleControl = subtitleTracks.isNotEmpty(),
            onTimeshiftPause = model::pause, onTimeshiftResume = model::play, onTimeshiftRewind = SeekBackwardAction(model),
            onTimeshiftForward = SeekForwardAction(model), onTimeshiftLive = SeekToLiveEdgeAction(model), isCatchUp = isCatchUp.value, onSeekPreviewStart = {}, onSeekPreviewEnd = {},
            onPreviewFrame = {}, onSeekTo = model::seekTo, onSeekScrubbingChanged = {}, seekPreviewState = SeekPreviewState(),
            onPreviewSeek = model::seekTo, onDismissOverlay = model::toggleControls
        )
        // The banner reads the notice State itself, so it can still draw while animating out.
        AnimatedVisibility(notice.value != null, Modifier.align(Alignment.TopCenter)) { PlayerNoticeBannerContent(model, notice, null) }
        // Shows the typed channel digits and, when known, the matching channel name.
        numericInput?.let {
            Text("${it.digits}  ${it.channelName.orEmpty()}", Modifier.align(Alignment.TopEnd).padding(24.dp), style = MaterialTheme.typography.titleLarge)
        }
        // Prompts and panels stack at the right edge, 12 dp apart.
        Column(Modifier.align(Alignment.CenterEnd).padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            resumePrompt?.let { ResumePrompt(it, model::resumeFromPrompt, model::startOverFromPrompt) }
            // The next episode is matched by title equal to nextTitle; if none matches, playing
            // next does nothing.
            autoPlay.value?.let { AutoPlayCountdown(it, { episodes.firstOrNull { e -> e.title == it.nextTitle }?.let(model::playEpisode) }, model::cancelAutoPlay) }
            // The warning offers an extension, or sets the sleep timer to 0.
            if (sleepTimer.warning) SleepTimerWarning(sleepTimer, model::extendSleepTimer) { model.setSleepTimer(0) }
            if (showDiagnostics.value) DiagnosticsOverlay(diagnostics)
            if (showAudioVideoOffsetDialog.value) {
                // Saving persists the previewed offset and then closes the dialog; the trailing
                // lambda discards the preview.
                AudioVideoOffsetOverlay(avOffset, model::previewAudioVideoOffset, { model.saveAudioVideoOffset(); showAudioVideoOffsetDialog.value = false }) {
                    dismissAudioVideoOffsetPreviewAction(model, showAudioVideoOffsetDialog)
                }
            }
        }
    }

    // Runs whenever a track type is set, whether from the menus, the overlays or the key handlers.
    showTrackSelection.value?.let { type ->
        val list = tracks.filter { it.type == type }
        // Options are "Auto" followed by the tracks, so the preselected index is the selected
        // track's index plus 1. With [en, fr] and fr selected, the index is 2; with none selected,
        // it is 0 (Auto). Choosing i maps to list[i-1]; i = 0 falls back to PlayerEngine.AUTO_ID.
        PlayerChoiceDialog(
            when (type) { TrackType.AUDIO -> "Audio"; TrackType.TEXT -> "Subtitles"; TrackType.VIDEO -> "Quality" },
            listOf("Auto") + list.map { it.name }, list.indexOfFirst { it.isSelected } + 1,
            { i -> model.selectTrack(type, list.getOrNull(i - 1)?.id ?: PlayerEngine.AUTO_ID); showTrackSelection.value = null }
        ) { showTrackSelection.value = null }
    }
    // With no current channel, the list is empty.
    if (showVariantSelection.value) {
        // The channel on screen first, then its other variants.
        val streams = listOfNotNull(currentChannel.value).flatMap { listOf(it) + it.variants }
        // Index 0 is the stream already playing.
        PlayerChoiceDialog("Quality", streams.map { it.name }, 0, { i ->
            showVariantSelection.value = false
            // Choosing 0 only closes the dialog; a higher index plays that variant.
            if (i > 0) model.playVariant(streams[i])
        }) { showVariantSelection.value = false }
    }
    if (showAudioMenu.value) {
        // Item 0 leads to the audio track dialog; item 1 leads to the audio/video offset overlay.
        PlayerChoiceDialog("Audio", listOf("Audio Track", "A/V Offset"), -1, { i ->
            showAudioMenu.value = false
            if (i == 0) showTrackSelection.value = TrackType.AUDIO else showAudioVideoOffsetDialog.value = true
        }) { showAudioMenu.value = false }
    }
    if (showVideoMenu.value) {
        // Each item only sets another flag: 0 opens the video track dialog, 1 speed, 2 aspect
        // ratio, 3 subtitles.
        PlayerChoiceDialog("Video", listOf("Quality", "Playback Speed", "Aspect Ratio", "Subtitles"), -1, { i ->
            showVideoMenu.value = false
            when (i) {
                0 -> showTrackSelection.value = TrackType.VIDEO
                1 -> showSpeedSelection.value = true
                2 -> showAspectMenu.value = true
                else -> showSubtitleMenu.value = true
            }
        }) { showVideoMenu.value = false }
    }
    // The subtitle menu flag is only a trigger: it is reset at once and turned into the subtitle
    // track dialog.
    if (showSubtitleMenu.value) {
        showSubtitleMenu.value = false
        showTrackSelection.value = TrackType.TEXT
    }
    if (showAspectMenu.value) {
        // The current ratio is preselected by its ordinal, so the list order must match
        // AspectRatio.entries.
        PlayerChoiceDialog("Aspect Ratio", AspectRatio.entries.map { it.modeName }, aspectRatio.ordinal, { i ->
            model.setAspectRatio(AspectRatio.entries[i]); showAspectMenu.value = false
        }) { showAspectMenu.value = false }
    }
    if (showSpeedSelection.value) {
        // Choosing a speed applies it and closes the dialog; dismissing leaves the speed
        // unchanged.
        PlaybackSpeedDialog(speed, { model.setPlaybackSpeed(it); showSpeedSelection.value = false }) { showSpeedSelection.value = false }
    }
    if (showStopPlaybackTimerDialog.value) {
        // The current timer minutes are preselected; a choice sets the timer and closes the
        // dialog.
        SleepTimerDialog(sleepTimer.minutes, { model.setSleepTimer(it); showStopPlaybackTimerDialog.value = false }) {
            showStopPlaybackTimerDialog.value = false
        }
    }
    if (showEpisodePicker.value) {
        // -1 marks no current episode.
        EpisodePickerDialog(episodes, currentEpisode?.id ?: -1L, { playPickedEpisodeAction(model, showEpisodePicker, it) }) { showEpisodePicker.value = false }
    }
    if (showRecordingOptions.value) {
        // 0 records now, 1 the next programme, and 2 and 3 schedule daily and weekly recordings;
        // each action goes through the notification gate.
        PlayerChoiceDialog("Record", listOf("Record Now", "Next Programme", "Daily", "Weekly"), -1, { i ->
            showRecordingOptions.value = false
            when (i) {
                0 -> recordNowAction(gate, model)
                1 -> scheduleRecordingAction(gate, model)
                2 -> scheduleDailyRecordingAction(gate, model)
                else -> scheduleWeeklyRecordingAction(gate, model)
            }
        }) { showRecordingOptions.value = false }
    }
    // The gate's own notice shows on top when it asks for notification permission.
    if (gate.noticeVisible.value) NotificationPermissionNotice(gate)
    // Copied to a local val so the null check below can smart-cast the delegated property.
    val error = playbackError
    if (showErrorRecovery.value && error != null) {
        // The dialog offers a retry, a hand-off to multi-view, or dismissal, which clears the
        // error and leaves the player.
        ErrorRecoveryDialog(error, model::retryPlayback, { handOffToMultiViewAction(model, onNavigate, showErrorRecovery) }) {
            model.dismissPlaybackError(); onBack()
        }
    }
}
