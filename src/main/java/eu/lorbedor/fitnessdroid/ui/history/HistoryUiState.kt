package eu.lorbedor.fitnessdroid.ui.history

import eu.lorbedor.fitnessdroid.data.HistoryItem

/**
 * Three-state UI for the history list.
 *
 * Loading is the initial state; Ready carries the items; Error carries a
 * human-readable message.
 */
sealed interface HistoryUiState {
    data object Loading : HistoryUiState
    /**
     * An empty list here means the fetch succeeded but returned no sessions.
     */
    data class Ready(val items: List<HistoryItem>) : HistoryUiState
    data class Error(val message: String) : HistoryUiState
}
