/*
 * Runs the setup screen that the system opens for this app's TV input and reports back which input
 * was set up. The activity gives its view models a factory that builds TvInputSetupViewModel from
 * the app database's provider and channel DAOs, the content resolver and the resolved input id.
 * TvInputSetupRoute collects that model's UI state and hands it to TvInputSetupScreen, which draws
 * one card per status. When the status turns SUCCESS with a known input id, the route waits
 * briefly and then makes the activity return RESULT_OK with that id. The other exits open
 * MainActivity through a deep link or simply finish.
 */
package com.bririro.app.tvinput

import android.content.ComponentName
import android.content.Intent
import android.media.tv.TvContract
import android.media.tv.TvInputInfo
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.bririro.app.BririroApplication
import com.bririro.app.MainActivity
import com.bririro.app.ManualHiltActivityComponent
import com.bririro.app.R
import com.bririro.app.navigation.ExternalDestination
import com.bririro.app.ui.theme.BririroTheme
import com.bririro.app.ui.theme.errorColor
import com.bririro.app.ui.theme.onBackground
import com.bririro.app.ui.theme.onSurfaceDim
import com.bririro.app.ui.theme.primary
import com.bririro.app.ui.theme.surfaceElevated
import dagger.hilt.internal.GeneratedComponentManager
import kotlinx.coroutines.delay

/**
 * The system's TV input setup (android.media.tv.action.SETUP_INPUTS): scans the active source's
 * channels into the TV provider and finishes with the input id; without a source it leads into the app.
 */
class TvInputSetupActivity : ComponentActivity(), GeneratedComponentManager<Any> {
    /**
     * Created once per activity instance and handed out unchanged by generatedComponent, so every
     * lookup on this activity sees the same object.
     */
    private val component = ManualHiltActivityComponent()

    override fun generatedComponent(): Any = component

    /**
     * This is a getter, so a new factory is built on each access; the view model itself is still
     * created once per ViewModelStore.
     */
    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() {
            val app = application as BririroApplication
            // The system normally passes the input id in the launching intent. If it is missing,
            // the id is built from this app's BririroTvInputService component, so the model always
            // receives a non-null id.
            val inputId = intent.getStringExtra(TvInputInfo.EXTRA_INPUT_ID)
                ?: TvContract.buildInputId(ComponentName(this, BririroTvInputService::class.java))
            return viewModelFactory {
                // The lambda runs only when no TvInputSetupViewModel is stored yet. After a
                // rotation the existing instance is reused, together with the id it was built
                // with.
                initializer { TvInputSetupViewModel(app.database.providerDao(), app.database.channelDao(), contentResolver, inputId) }
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            BririroTheme {
                // The primary and secondary actions lead to the provider-setup and settings deep
                // links. Success sets RESULT_OK with EXTRA_INPUT_ID before finishing. Dismiss
                // finishes without setting a result, so the caller gets the default
                // RESULT_CANCELED.
                TvInputSetupRoute(
                    onPrimaryAction = { openInApp(ExternalDestination.PROVIDER_SETUP) },
                    onSecondaryAction = { openInApp(ExternalDestination.SETTINGS) },
                    onFinishSuccess = { inputId ->
                        setResult(RESULT_OK, Intent().putExtra(TvInputInfo.EXTRA_INPUT_ID, inputId))
                        finish()
                    },
                    onDismiss = ::finish
                )
            }
        }
    }

    /** Opens [destination] in MainActivity through its deep link; the setup ends here. */
    private fun openInApp(destination: ExternalDestination) {
        // The intent names MainActivity explicitly, so the deep-link URI is delivered to this app
        // and never resolved elsewhere. Finishing right after means no result is set for the setup
        // caller.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(destination.deepLink), this, MainActivity::class.java))
        finish()
    }
}

@Composable
private fun TvInputSetupRoute(
    onPrimaryAction: () -> Unit,
    onSecondaryAction: () -> Unit,
    onFinishSuccess: (String) -> Unit,
    onDismiss: () -> Unit,
    model: TvInputSetupViewModel = hiltViewModel()
) {
    // Collection pauses while the lifecycle is below STARTED, so the state is not read while the
    // activity is in the background.
    val state by model.uiState.collectAsStateWithLifecycle()
    // Keyed on both fields, so the effect restarts when either one changes. For example, if status
    // leaves SUCCESS during the 350 ms delay, the running coroutine is cancelled and
    // onFinishSuccess is never called.
    LaunchedEffect(state.status, state.inputId) {
        // Copied to a local so the null check smart-casts. The delegated state property cannot be
        // smart-cast across reads.
        val targetInputId = state.inputId
        if (state.status == TvInputSetupStatus.SUCCESS && targetInputId != null) {
            // Short pause so the success state is shown before finishing
            delay(350)
            onFinishSuccess(targetInputId)
        }
    }
    TvInputSetupScreen(
        state = state,
        onPrimaryAction = onPrimaryAction,
        onSecondaryAction = onSecondaryAction,
        onDismiss = onDismiss
    )
}

@Composable
private fun TvInputSetupScreen(
    state: TvInputSetupUiState,
    onPrimaryAction: () -> Unit,
    onSecondaryAction: () -> Unit,
    onDismiss: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.Center
    ) {
        // The card takes 62% of the screen width and sits centred on the black backdrop.
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.62f)
                .padding(24.dp),
            shape = RoundedCornerShape(18.dp),
            color = surfaceElevated
        ) {
            Column(
                modifier = Modifier.padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Because this when is an expression over TvInputSetupStatus, adding a status
                // fails to compile until each when here gains a branch for it.
                Text(
                    text = when (state.status) {
                        TvInputSetupStatus.SCANNING -> stringResource(R.string.tv_input_setup_scanning_title)
                        TvInputSetupStatus.SUCCESS -> stringResource(R.string.tv_input_setup_success_title)
                        TvInputSetupStatus.NO_PROVIDER -> stringResource(R.string.tv_input_setup_no_provider_title)
                        TvInputSetupStatus.ERROR -> stringResource(R.string.tv_input_setup_error_title)
                        TvInputSetupStatus.IDLE -> stringResource(R.string.tv_input_setup_idle_title)
                    },
                    color = onBackground,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.headlineSmall
                )
                Text(
                    text = when (state.status) {
                        TvInputSetupStatus.SCANNING -> stringResource(R.string.tv_input_setup_scanning_body)
                        // Only SUCCESS and ERROR let the model's message replace the default body
                        // text; the other statuses always show their fixed strings.
                        TvInputSetupStatus.SUCCESS -> state.message ?: stringResource(R.string.tv_input_setup_success_body)
                        TvInputSetupStatus.NO_PROVIDER -> stringResource(R.string.tv_input_setup_no_provider_body)
                        TvInputSetupStatus.ERROR -> state.message ?: stringResource(R.string.tv_input_setup_error_body)
                        TvInputSetupStatus.IDLE -> stringResource(R.string.tv_input_setup_idle_body)
                    },
                    color = onSurfaceDim,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyLarge
                )

                // The spinner appears only while scanning. No other status shows progress.
                if (state.status == TvInputSetupStatus.SCANNING) {
                    CircularProgressIndicator(color = primary)
                }

                // The source line appears only when a provider name exists and the status is not
                // NO_PROVIDER. It also shows during SCANNING, SUCCESS, ERROR and IDLE.
                state.providerName?.takeIf { state.status != TvInputSetupStatus.NO_PROVIDER }?.let {
                    Text(
                        text = stringResource(R.string.tv_input_setup_source_format, it),
                        color = primary,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }

                Spacer(Modifier.height(4.dp))

                // SCANNING and IDLE offer no buttons, so the screen cannot be left from here in
                // those states. SUCCESS ends on its own through the route's delayed finish.
                when (state.status) {
                    TvInputSetupStatus.SCANNING -> Unit
                    TvInputSetupStatus.SUCCESS -> {
                        Text(
                            text = stringResource(R.string.tv_input_setup_success_hint),
                            color = onSurfaceDim,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // All three buttons close the activity: the first two through openInApp and
                    // the third through finish.
                    TvInputSetupStatus.NO_PROVIDER -> {
                        Button(onClick = onPrimaryAction) {
                            Text(stringResource(R.string.action_add_source))
                        }
                        Button(onClick = onSecondaryAction) {
                            Text(stringResource(R.string.action_open_settings))
                        }
                        Button(onClick = onDismiss) {
                            Text(stringResource(R.string.tv_input_setup_close))
                        }
                    }
                    TvInputSetupStatus.ERROR -> {
                        // When message is null this renders an empty line, while the body text
                        // above falls back to its default error string.
                        Text(
                            text = state.message.orEmpty(),
                            color = errorColor,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodySmall
                        )
                        // The error state offers settings and close but no provider-setup button,
                        // unlike NO_PROVIDER.
                        Button(onClick = onSecondaryAction) {
                            Text(stringResource(R.string.action_open_settings))
                        }
                        Button(onClick = onDismiss) {
                            Text(stringResource(R.string.tv_input_setup_close))
                        }
                    }
                    TvInputSetupStatus.IDLE -> Unit
                }
            }
        }
    }
}
