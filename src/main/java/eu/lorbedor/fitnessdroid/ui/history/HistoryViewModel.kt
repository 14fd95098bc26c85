/*
 * Holds the history list screen's state: construction starts a fetch from the repository, and each
 * load call sets Loading before a coroutine replaces it with Ready items or an Error message.
 */
package eu.lorbedor.fitnessdroid.ui.history

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import eu.lorbedor.fitnessdroid.data.GymRepository
import eu.lorbedor.fitnessdroid.ui.appContainer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class HistoryViewModel(private val repo: GymRepository) : ViewModel() {

    val uiState = MutableStateFlow<HistoryUiState>(HistoryUiState.Loading)

    /**
     * Starts the first fetch at construction, so collectors see Loading and then the result
     * without calling load themselves.
     */
    init {
        load()
    }

    fun load() {
        uiState.value = HistoryUiState.Loading
        viewModelScope.launch {
            // Any exception from fetchHistory becomes Error, while an empty list still yields
            // Ready.
            uiState.value = try {
                HistoryUiState.Ready(repo.fetchHistory())
            } catch (e: Exception) {
                HistoryUiState.Error("Kunde inte hämta historiken — offline?")
            }
        }
    }

    companion object {
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                HistoryViewModel(appContainer().gymRepository)
            }
        }
    }
}
