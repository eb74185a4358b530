/*
 * Copies the active source's live channels into the system TV provider as soon as the view model
 * is created, and reports how that went through uiState. The init coroutine reads the active
 * provider once and moves the state from IDLE to SCANNING. It then builds one row per stored
 * channel on the IO dispatcher, deletes this input's old rows and bulk-inserts the new ones. It
 * ends on SUCCESS, ERROR or NO_PROVIDER. Only init writes the state, so each instance scans once.
 */
package com.bririro.app.tvinput

import android.content.ContentResolver
import android.content.ContentValues
import android.media.tv.TvContract
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bririro.data.local.dao.ChannelDao
import com.bririro.data.local.dao.ProviderDao
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

enum class TvInputSetupStatus { IDLE, SCANNING, SUCCESS, NO_PROVIDER, ERROR }

data class TvInputSetupUiState(
    val status: TvInputSetupStatus = TvInputSetupStatus.IDLE,
    val inputId: String? = null,
    val message: String? = null,
    val providerName: String? = null
)

/** The scan: writes the active source's live channels to the system TV provider under [inputId]. */
class TvInputSetupViewModel(
    private val providerDao: ProviderDao,
    private val channelDao: ChannelDao,
    private val contentResolver: ContentResolver,
    private val inputId: String
) : ViewModel() {
    private val _uiState = MutableStateFlow(TvInputSetupUiState())
    val uiState: StateFlow<TvInputSetupUiState> = _uiState.asStateFlow()

    init {
        viewModelScope.launch {
            // first() takes the current active provider and stops collecting, so switching sources
            // later doesn't start another scan.
            val provider = providerDao.getActive().first()
            if (provider == null) {
                _uiState.value = TvInputSetupUiState(TvInputSetupStatus.NO_PROVIDER)
                return@launch
            }
            _uiState.value = TvInputSetupUiState(TvInputSetupStatus.SCANNING, providerName = provider.name)
            _uiState.value = try {
                withContext(Dispatchers.IO) {
                    val rows = channelDao.getByProviderSync(provider.id).map { channel ->
                        ContentValues().apply {
                            put(TvContract.Channels.COLUMN_INPUT_ID, inputId)
                            // The display number is stored as text, and the internal provider id
                            // holds the app's own channel id, which ties each row back to its
                            // channel.
                            put(TvContract.Channels.COLUMN_DISPLAY_NUMBER, channel.number.toString())
                            put(TvContract.Channels.COLUMN_DISPLAY_NAME, channel.name)
                            put(TvContract.Channels.COLUMN_INTERNAL_PROVIDER_ID, channel.id.toString())
                        }
                    }
                    // A new scan replaces the rows an earlier one wrote.
                    contentResolver.delete(TvContract.buildChannelsUriForInput(inputId), null, null)
                    // This runs only after the delete, so the input's old and new rows never sit
                    // side by side. An empty channel list leaves the input with no channels.
                    contentResolver.bulkInsert(TvContract.Channels.CONTENT_URI, rows.toTypedArray())
                }
                TvInputSetupUiState(TvInputSetupStatus.SUCCESS, inputId = inputId, providerName = provider.name)
            } catch (e: Exception) {
                // Any failure from the DAO, the delete or the insert lands here. The message is
                // the exception's own text and may be null.
                TvInputSetupUiState(TvInputSetupStatus.ERROR, message = e.message, providerName = provider.name)
            }
        }
    }
}
