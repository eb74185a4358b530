/*
 * Holds the setup form's state and performs the save of a provider source. A save checks the
 * input, proves the source against its server, and builds a ProviderEntity. It then stores the
 * entity as active, updating a matching row or inserting a new one, and requests its first sync.
 * Failures become messages through `loginFailureMessage`. The init block collects Drive sign-in
 * state and the provider table for the lifetime of the view model.
 */
package com.bririro.app.ui.screens.provider

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bririro.app.config.DnsConfigManager
import com.bririro.data.local.dao.ProviderDao
import com.bririro.data.local.dao.XtreamLiveOnboardingDao
import com.bririro.data.local.entity.ProviderEntity
import com.bririro.data.local.entity.XtreamLiveOnboardingEntity
import com.bririro.data.mapper.toDomain
import com.bririro.data.remote.m3u.PlaylistFetcher
import com.bririro.data.remote.stalker.StalkerClient
import com.bririro.data.remote.xtream.XtreamClient
import com.bririro.data.security.CredentialCipher
import com.bririro.data.sync.SyncManager
import com.bririro.domain.manager.DriveAuthState
import com.bririro.domain.model.ProviderEpgSyncMode
import com.bririro.domain.model.ProviderType
import com.bririro.domain.model.ProviderXtreamLiveSyncMode
import java.net.URI
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Defaults are an Xtream source with BACKGROUND EPG sync, AUTO live sync and no error. The screen
 * calls `onSaved` when `isSaved` becomes true.
 */
data class ProviderSetupState(
    val sourceType: ProviderSetupViewModel.SetupSourceType = ProviderSetupViewModel.SetupSourceType.XTREAM,
    val m3uTab: Int = 0,
    val epgSyncMode: ProviderEpgSyncMode = ProviderEpgSyncMode.BACKGROUND,
    val xtreamLiveSyncMode: ProviderXtreamLiveSyncMode = ProviderXtreamLiveSyncMode.AUTO,
    val isLoading: Boolean = false,
    val error: String? = null,
    val isSaved: Boolean = false,
    val isDriveSignedIn: Boolean = false
)

class ProviderSetupViewModel(
    private val providerDao: ProviderDao,
    private val onboardingDao: XtreamLiveOnboardingDao,
    private val xtreamClient: XtreamClient,
    private val stalkerClient: StalkerClient,
    private val playlistFetcher: PlaylistFetcher,
    private val credentialCipher: CredentialCipher,
    private val syncManager: SyncManager,
    private val dnsConfigManager: DnsConfigManager,
    driveAuthState: Flow<DriveAuthState>
) : ViewModel() {

    /**
     * One M3U kind serves both playlist tabs, and `m3uTab` in the state tells them apart.
     */
    enum class SetupSourceType { XTREAM, STALKER, M3U }

    /**
     * The only writable state; the screen reads it through the read-only `uiState`.
     */
    internal val _uiState = MutableStateFlow(ProviderSetupState())
    val uiState: StateFlow<ProviderSetupState> = _uiState.asStateFlow()

    /** The file:// playlists saved sources use; an import cleanup never deletes them. */
    internal val _knownLocalM3uUrls = MutableStateFlow<Set<String>>(emptySet())

    /** The saved source being edited: saving updates it in place. */
    private var editingId: Long? = null

    init {
        viewModelScope.launch { driveAuthState.collect(DriveAuthStateCollector(this@ProviderSetupViewModel)) }
        // Every emission of the provider table is mapped to domain models before it reaches
        // KnownLocalM3uUrlsCollector.
        viewModelScope.launch {
            providerDao.getAll()
                .map { providers -> providers.map { it.toDomain() } }
                .collect(KnownLocalM3uUrlsCollector(this@ProviderSetupViewModel))
        }
    }

    /** The named servers offered for an Xtream source (remote list, its cache, or the built-in one). */
    suspend fun loadDnsList(): Map<String, String> = dnsConfigManager.getDnsConfigMap()

    /** Saved source [id] for the form, its password decrypted as the login needs it; saving then updates it. */
    suspend fun loadForEdit(id: Long): ProviderEntity? =
        providerDao.getById(id)?.also { editingId = id }?.let { it.copy(password = credentialCipher.decrypt(it.password)) }

    fun selectSourceType(sourceType: SetupSourceType) {
        // Each change of kind resets the EPG mode to that kind's default and clears the error. A
        // caller restoring a saved mode must call `updateEpgSyncMode` afterwards.
        _uiState.update { it.copy(sourceType = sourceType, epgSyncMode = defaultEpgSyncModeFor(sourceType), error = null) }
    }

    fun updateM3uTab(index: Int) {
        _uiState.update { it.copy(m3uTab = index, error = null) }
    }

    fun updateEpgSyncMode(mode: ProviderEpgSyncMode) {
        _uiState.update { it.copy(epgSyncMode = mode) }
    }

    fun updateXtreamLiveSyncMode(mode: ProviderXtreamLiveSyncMode) {
        _uiState.update { it.copy(xtreamLiveSyncMode = mode) }
    }

    fun saveXtream(name: String, serverUrl: String, username: String, password: String) {
        val url = serverUrl.trim().trimEnd('/')
        val user = username.trim()
        // The password is not trimmed and only an empty one is refused. `showError` returns Unit,
        // so this exits before any network call.
        if (url.isBlank() || user.isBlank() || password.isEmpty()) return showError("Enter the server, username and password.")
        save(SetupSourceType.XTREAM) {
            val account = xtreamClient.authenticate(url, user, password)
            ProviderEntity(
                name = name.trim().ifBlank { hostOf(url) },
                type = ProviderType.XTREAM_CODES,
                serverUrl = url,
                username = user,
                password = credentialCipher.encrypt(password),
                maxConnections = account.userInfo.maxConnections ?: 1
            )
        }
    }

    fun saveStalker(name: String, portalUrl: String, macAddress: String) {
        val url = portalUrl.trim()
        // The MAC address is only checked for blank here. The stored value is the one the session
        // reports.
        if (url.isBlank() || macAddress.isBlank()) return showError("Enter the portal URL and the MAC address.")
        save(SetupSourceType.STALKER) {
            val session = stalkerClient.connect(url, macAddress)
            ProviderEntity(
                name = name.trim().ifBlank { session.profile.name?.takeIf(String::isNotBlank) ?: hostOf(url) },
                type = ProviderType.STALKER_PORTAL,
                serverUrl = url,
                stalkerMacAddress = session.macAddress
            )
        }
    }

    fun saveM3u(name: String, m3uUrl: String) {
        val url = m3uUrl.trim()
        if (url.isBlank()) return showError("Enter a playlist URL or import a file.")
        save(SetupSourceType.M3U) {
            // Its result is not used; only a thrown failure stops the save.
            playlistFetcher.checkPlaylist(url)
            ProviderEntity(
                name = name.trim().ifBlank { hostOf(url) },
                type = ProviderType.M3U,
                serverUrl = url,
                m3uUrl = url
            )
        }
    }

    private fun showError(message: String) {
        _uiState.update { it.copy(error = message) }
    }

    /** Checks the source, stores it as the active one and starts its first sync. */
    private fun save(sourceType: SetupSourceType, check: suspend () -> ProviderEntity) {
        // `isLoading` is set before launching, so a second tap during the check returns here.
        if (_uiState.value.isLoading) return
        _uiState.update { it.copy(isLoading = true, error = null) }
        viewModelScope.launch {
            try {
                // The sync modes are read before the network check, so changes made during the
                // check are not stored.
                val state = _uiState.value
                val entity = check().copy(
                    isActive = true,
                    epgSyncMode = state.epgSyncMode,
                    xtreamLiveSyncMode = state.xtreamLiveSyncMode
                )
                // The row being edited comes first; if it is gone, the lookup uses URL, user and
                // MAC with nulls as "". Re-adding the same server therefore updates its row
                // instead of adding a second one.
                val existing = editingId?.let { providerDao.getById(it) } ?: providerDao.getByUrlAndUser(entity.serverUrl, entity.username.orEmpty(), entity.stalkerMacAddress.orEmpty())
                val id = if (existing != null) {
                    providerDao.update(entity.copy(id = existing.id))
                    existing.id
                } else {
                    providerDao.insert(entity).also { newId ->
                        if (entity.type == ProviderType.XTREAM_CODES) {
                            // An onboarding row is created only for a newly inserted Xtream
                            // source.
                            onboardingDao.upsert(XtreamLiveOnboardingEntity(providerId = newId, startedAt = System.currentTimeMillis()))
                        }
                    }
                }
                syncManager.requestSync(id)
                flow { emit(providerDao.getById(id)?.toDomain()) }.collect(SavedProviderCollector(this@ProviderSetupViewModel))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                showError(loginFailureMessage(sourceType, e))
            } finally {
                // Runs on success, failure and cancellation alike, so the button never stays
                // disabled.
                _uiState.update { it.copy(isLoading = false) }
            }
        }
    }

    private fun hostOf(url: String): String = runCatching { URI(url).host }.getOrNull() ?: url
}
