/*
 * Supplies the label content for the speed test card's Wi-Fi and Ethernet apply buttons. Both
 * labels share padding, the secondary color and labelMedium, and differ only in their string
 * resource.
 */
package com.bririro.app.ui.screens.settings

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.bririro.app.R
import com.bririro.app.ui.theme.secondary

/**
 * stringResource resolves against the current configuration, so the label follows the device
 * locale and must be read during composition.
 */
internal val speedTestApplyWifiContent: @Composable BoxScope.() -> Unit = {
    Text(text = stringResource(id = R.string.settings_speed_test_apply_wifi), modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp), color = secondary, style = MaterialTheme.typography.labelMedium)
}

internal val speedTestApplyEthernetContent: @Composable BoxScope.() -> Unit = {
    Text(text = stringResource(id = R.string.settings_speed_test_apply_ethernet), modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp), color = secondary, style = MaterialTheme.typography.labelMedium)
}
