/*
 * Turns the saved provider list into a yes-or-no flag that the welcome screen watches; collection
 * stops five seconds after the last observer leaves.
 */
package com.bririro.app.ui.screens.welcome

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bririro.data.local.dao.ProviderDao
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class WelcomeViewModel(providerDao: ProviderDao) : ViewModel() {
    /** Whether a source is saved; null until the database has answered. */
    val hasSource: StateFlow<Boolean?> = providerDao.getAll()
        .map { it.isNotEmpty() }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)
}
