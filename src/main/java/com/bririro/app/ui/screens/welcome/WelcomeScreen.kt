/*
 * Shows the first-run prompt to add a source, or moves on when one already exists. The view
 * model's three-state flag drives it. While the flag is unknown nothing is drawn, and when it is
 * true the onSourceSaved callback fires. Only when it is false does the prompt appear, with focus
 * on its button.
 */
package com.bririro.app.ui.screens.welcome

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.Button
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.bririro.app.R
import com.bririro.app.ui.design.AppColors
import com.bririro.app.ui.design.requestFocusSafely
import com.bririro.app.ui.theme.onBackground
import com.bririro.app.ui.theme.onSurfaceDim

@Composable
fun WelcomeScreen(
    onAddSource: () -> Unit,
    onSourceSaved: () -> Unit,
    viewModel: WelcomeViewModel = hiltViewModel()
) {
    val hasSource by viewModel.hasSource.collectAsStateWithLifecycle()
    // Shown only while no source is saved; with one, the start moves on.
    LaunchedEffect(hasSource) {
        // Keyed on the flag, so the callback fires each time the value changes to true, not on
        // every recomposition.
        if (hasSource == true) onSourceSaved()
    }
    // Null means the database has not answered yet, so the prompt never flashes up before a saved
    // source is found.
    if (hasSource != false) return
    val addFocusRequester = remember { FocusRequester() }
    // Placed after the early return, so focus is requested only once the prompt is actually
    // composed.
    LaunchedEffect(Unit) {
        requestFocusSafely(addFocusRequester, "WelcomeScreen", "Add source button")
    }
    Column(
        modifier = Modifier.fillMaxSize().background(AppColors.canvas),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = stringResource(R.string.app_name),
            style = MaterialTheme.typography.headlineMedium,
            color = onBackground
        )
        Text(
            text = stringResource(R.string.welcome_no_source),
            style = MaterialTheme.typography.bodyLarge,
            color = onSurfaceDim
        )
        // The focus requester links this button to the request above, giving it the initial focus.
        Button(onClick = onAddSource, modifier = Modifier.focusRequester(addFocusRequester)) {
            Text(stringResource(R.string.action_add_source))
        }
    }
}
