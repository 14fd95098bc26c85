/*
 * Statistics screen state: still loading, ready with a StatsBundle, or failed with a message.
 */
package eu.lorbedor.fitnessdroid.ui.stats

import eu.lorbedor.fitnessdroid.data.StatsBundle

sealed interface StatsUiState {
    data object Loading : StatsUiState
    data class Ready(val stats: StatsBundle) : StatsUiState
    data class Error(val message: String) : StatsUiState
}
