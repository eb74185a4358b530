/*
 * Tests submitParentalPin with a real view model and preferences but no UI. Each case seeds one
 * live category, stores a PIN, marks the category for locking and submits a PIN for a set-new or
 * verify-existing action. The dialog flag and error are plain mutable states, so their values
 * after the call show whether the dialog stays open and what it reports.
 */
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

/** Saving parental controls with the PIN: set a new one, verify a wrong one, verify the right one. */
@RunWith(RobolectricTestRunner::class)
class ParentalPinRulesTest {
    private val app = testApp()

    /** Locks a category, submits [pin] for [action] over [storedPin]; returns (lock stored, dialog open, error, PIN). */
    private fun submit(storedPin: String, action: CategoryPinAction, pin: String) = runBlocking {
        val dao = app.database.categoryDao()
        dao.insertAll(listOf(CategoryEntity(id = 5L, providerId = 1L, categoryId = 5L, name = "Adults", type = ContentType.LIVE)))
        app.preferencesRepository.setPin(storedPin)
        // The toggle below stays with the view model until submitParentalPin saves it, which is
        // why a wrong PIN leaves isUserProtected false.
        val viewModel = ParentalControlGroupViewModel(dao, app.preferencesRepository)
        viewModel.toggleCategoryLock(CategoryControlItem(5L, "Adults", ContentType.LIVE, isProtected = false, isHidden = false))
        // The dialog starts open so that the result shows whether submitting closed it.
        val showPinDialog = mutableStateOf(true)
        val pinError = mutableStateOf<String?>(null)
        submitParentalPin(viewModel, pin, app, mutableStateOf(action), showPinDialog, pinError)
        // The lock is read back from the database, not the view model, so the first value reflects
        // what was actually saved.
        listOf(dao.getByProviderAndType(1L, "LIVE").first().single().isUserProtected, showPinDialog.value, pinError.value, app.preferencesRepository.observePin().first())
    }

    @Test
    fun aNewPinIsStoredAndTheLockSaved() = assertEquals(listOf(true, false, null, "4321"), submit("", CategoryPinAction.SET_NEW, "4321"))

    @Test
    fun aWrongPinKeepsTheDialogWithAnErrorAndSavesNothing() =
        assertEquals(listOf(false, true, "Incorrect PIN", "1234"), submit("1234", CategoryPinAction.VERIFY_EXISTING, "0000"))

    @Test
    fun theRightPinSavesTheLock() = assertEquals(listOf(true, false, null, "1234"), submit("1234", CategoryPinAction.VERIFY_EXISTING, "1234"))
}
