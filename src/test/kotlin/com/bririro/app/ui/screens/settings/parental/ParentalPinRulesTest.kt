package com.bririro.app.ui.screens.settings.parental

import androidx.compose.runtime.mutableStateOf
import com.bririro.app.testApp
import com.bririro.data.local.entity.CategoryEntity
import com.bririro.domain.model.ContentType
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The PIN paths of saving parental controls: set a new PIN, verify a wrong one, verify the right one. */
@RunWith(RobolectricTestRunner::class)
class ParentalPinRulesTest {
    private val app = testApp()
    private val viewModel = ParentalControlGroupViewModel(app.database.categoryDao(), app.preferencesRepository)
    private val pinAction = mutableStateOf<CategoryPinAction?>(null)
    private val showPinDialog = mutableStateOf(true)
    private val pinError = mutableStateOf<String?>(null)
    private val category = CategoryEntity(id = 5L, providerId = 1L, categoryId = 5L, name = "Adults", type = ContentType.LIVE)

    /** Locks the category, then submits [pin] for [action]; returns (stored lock, dialog open, error). */
    private fun submit(action: CategoryPinAction, pin: String) = runBlocking {
        app.database.categoryDao().insertAll(listOf(category))
        viewModel.toggleCategoryLock(CategoryControlItem(5L, "Adults", ContentType.LIVE, isProtected = false, isHidden = false))
        pinAction.value = action
        submitParentalPin(viewModel, pin, app, pinAction, showPinDialog, pinError)
        Triple(app.database.categoryDao().getByProviderAndType(1L, ContentType.LIVE.name).first().single().isUserProtected, showPinDialog.value, pinError.value)
    }

    @Test
    fun aNewPinIsStoredAndTheLockSaved() {
        assertEquals(Triple(true, false, null), submit(CategoryPinAction.SET_NEW, "4321"))
        assertEquals("4321", runBlocking { app.preferencesRepository.observePin().first() })
    }

    @Test
    fun aWrongPinKeepsTheDialogWithAnErrorAndSavesNothing() {
        app.preferencesRepository.setPin("1234")
        assertEquals(Triple(false, true, "Incorrect PIN"), submit(CategoryPinAction.VERIFY_EXISTING, "0000"))
    }

    @Test
    fun theRightPinSavesTheLock() {
        app.preferencesRepository.setPin("1234")
        assertEquals(Triple(true, false, null), submit(CategoryPinAction.VERIFY_EXISTING, "1234"))
    }
}
