/*
 * Reports one source's sync progress as a closed set of states; Partial and Error both carry a
 * message, but only Error can carry the Throwable that caused it.
 */
package com.bririro.domain.model

/**
 * The sync state of one source. [Syncing.progress] is a progress message for the UI.
 * [Partial] means the sync finished but some parts (listed in [Partial.warnings]) are missing.
 */
sealed class SyncState {
    data object Idle : SyncState()

    data class Syncing(val progress: String = "") : SyncState()

    data class Success(val completedAt: Long = 0L) : SyncState()

    data class Partial(val message: String, val warnings: List<String> = emptyList()) : SyncState()

    data class Error(val message: String, val cause: Throwable? = null) : SyncState()
}
