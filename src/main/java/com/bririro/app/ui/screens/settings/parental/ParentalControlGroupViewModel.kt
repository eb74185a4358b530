/*
 * Builds one source's category list from the database and the hidden-category setting, overlays
 * the user's unsaved toggles and filters it by a search text. All inputs are state flows combined
 * into one uiState, and load must set the source first, since until then the queries run with -1.
 * Toggles only collect edited copies by id. saveProtectionChanges writes the locks to the DAO and
 * the hidden ids to the preferences, then clears the edits.
 */
package com.bririro.app.ui.screens.settings.parental

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bririro.data.local.dao.CategoryDao
import com.bririro.data.repository.PreferencesRepository
import com.bririro.domain.model.ContentType
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

/** One of a source's categories, with its lock and visibility as the screen shows them. */
data class CategoryControlItem(val id: Long, val name: String, val type: ContentType, val isProtected: Boolean, val isHidden: Boolean)

/** Which of the two the rows switch: the PIN lock, or whether the category is shown at all. */
enum class CategoryControlsMode { PROTECTION, VISIBILITY }

/** What the PIN entry is for before saving: setting the first PIN, or checking the current one. */
enum class CategoryPinAction { SET_NEW, VERIFY_EXISTING }

/**
 * Items arrive already merged with edits and filtered; hasPin tells the save step which PIN entry
 * to ask for.
 */
data class ParentalControlGroupUiState(
    val items: List<CategoryControlItem> = emptyList(),
    val searchQuery: String = "",
    val hasPin: Boolean = false,
    val hasChanges: Boolean = false,
    val isSaved: Boolean = false
)

/** A source's categories to lock or hide; changes are kept until saved with the PIN. */
@OptIn(ExperimentalCoroutinesApi::class)
class ParentalControlGroupViewModel(
    private val categoryDao: CategoryDao,
    private val preferences: PreferencesRepository
) : ViewModel() {
    private val providerId = MutableStateFlow<Long?>(null)
    /**
     * Pending edits keyed by category id; a later toggle replaces the earlier copy, so toggling
     * twice leaves an entry equal to the stored row that still counts as a change.
     */
    private val edits = MutableStateFlow<Map<Long, CategoryControlItem>>(emptyMap())
    private val searchQuery = MutableStateFlow("")
    private val saved = MutableStateFlow(false)

    /**
     * Restarts the queries whenever the source changes; the per-type lists join in LIVE, MOVIE,
     * SERIES order, and nothing is emitted until each has emitted once.
     */
    private val stored = providerId.flatMapLatest { id ->
        combine(
            combine(TYPES.map { categoryDao.getByProviderAndType(id ?: -1L, it.name) }) { it.toList().flatten() },
            preferences.observeHiddenCategories()
        ) { rows, hidden -> rows.map { CategoryControlItem(it.id, it.name, it.type, it.isUserProtected, it.id in hidden) } }
    }

    val uiState: StateFlow<ParentalControlGroupUiState> =
        combine(stored, edits, searchQuery, preferences.observePin(), saved) { items, changed, query, pin, isSaved ->
            ParentalControlGroupUiState(
                items = items.map { changed[it.id] ?: it }.filter { query.isBlank() || it.name.contains(query.trim(), ignoreCase = true) },
                searchQuery = query,
                hasPin = pin.isNotEmpty(),
                hasChanges = changed.isNotEmpty(),
                isSaved = isSaved
            )
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), ParentalControlGroupUiState())

    fun load(id: Long) {
        providerId.value = id
    }

    fun onSearchQueryChange(query: String) {
        searchQuery.value = query
    }

    /**
     * The item passed in is the displayed one, already carrying any earlier edit, so each toggle
     * flips the latest value.
     */
    fun toggleCategoryLock(item: CategoryControlItem) = edit(item.copy(isProtected = !item.isProtected))
    fun toggleCategoryVisibility(item: CategoryControlItem) = edit(item.copy(isHidden = !item.isHidden))

    private fun edit(item: CategoryControlItem) {
        saved.value = false
        edits.update { it + (item.id to item) }
    }

    fun setParentalPin(pin: String) = preferences.setPin(pin)
    fun verifyPin(pin: String): Boolean = preferences.verifyPin(pin)

    /** Stores the edited locks on the categories and the hidden ones in the settings. */
    suspend fun saveProtectionChanges() {
        val changed = edits.value.values
        changed.forEach { categoryDao.setUserProtected(it.id, it.isProtected) }
        val hidden = preferences.observeHiddenCategories().first()
        // Minus and plus apply left to right: with stored hidden {1, 2} and edits making 2 visible
        // and 3 hidden, {1, 2} minus {2} plus {3} gives {1, 3}.
        preferences.setHiddenCategories(hidden - changed.filterNot { it.isHidden }.map { it.id }.toSet() + changed.filter { it.isHidden }.map { it.id })
        // Cleared only after both writes, so the list then shows the saved values read back from
        // the stored flows.
        edits.value = emptyMap()
        saved.value = true
    }

    private companion object {
        val TYPES = listOf(ContentType.LIVE, ContentType.MOVIE, ContentType.SERIES)
    }
}
