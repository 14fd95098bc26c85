package eu.lorbedor.fitnessdroid.ui.history

import eu.lorbedor.fitnessdroid.data.SessionDetail
import eu.lorbedor.fitnessdroid.data.SessionStats

/**
 * UI state for the session detail view. Mirrors [HistoryUiState] but carries a
 * [SessionDetail] payload instead of a list of history items.
 */
sealed interface DetailUiState {
    data object Loading : DetailUiState
    /**
     * stats is null when its fetch failed while the session itself loaded; bodyWeightKg is
     * whatever the repository returned.
     */
    data class Ready(
        val detail: SessionDetail,
        val stats: SessionStats?,
        val bodyWeightKg: Double?,
    ) : DetailUiState
    data class Error(val message: String) : DetailUiState
}
