/*
 * Backup sign-in state: either signed out, or signed in with the account's email.
 */
package com.bririro.domain.manager

/** Whether the user is signed in to Google Drive for backups. */
sealed interface DriveAuthState {
    data object SignedOut : DriveAuthState
    data class SignedIn(val accountEmail: String) : DriveAuthState
}
