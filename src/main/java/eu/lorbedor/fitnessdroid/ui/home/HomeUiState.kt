package eu.lorbedor.fitnessdroid.ui.home

import eu.lorbedor.fitnessdroid.data.SyncStatus
import eu.lorbedor.fitnessdroid.data.local.CachedStartCard

/**
 * Presentation state for the home screen. [startCards] is passed through as the repository
 * emits it.
 */
data class HomeUiState(
    val username: String = "",
    val hasActiveSession: Boolean = false,
    val startCards: List<CachedStartCard> = emptyList(),
    val syncStatus: SyncStatus = SyncStatus.SYNCED,
    val pendingCount: Int = 0,
)
