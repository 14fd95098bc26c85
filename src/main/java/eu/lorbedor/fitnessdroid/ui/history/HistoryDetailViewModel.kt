package eu.lorbedor.fitnessdroid.ui.history

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import eu.lorbedor.fitnessdroid.data.GymRepository
import eu.lorbedor.fitnessdroid.ui.appContainer
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Loads a single session's detail when [load] is called.
 *
 * Pulls body weight in the same fetch so the detail screen has it alongside
 * the session and its stats.
 */
class HistoryDetailViewModel(private val repo: GymRepository) : ViewModel() {

    val uiState = MutableStateFlow<DetailUiState>(DetailUiState.Loading)

    private var loadedId: Int? = null
    private var loadJob: Job? = null

    fun load(id: Int) {
        // Skip only when we've already loaded THIS id successfully.
        if (loadedId == id && uiState.value is DetailUiState.Ready) return
        // Set before the fetch finishes, so a repeat call for this id while Loading or after Error
        // fetches again.
        loadedId = id
        // Reset first so that switching to another id never keeps showing the previous session's
        // Ready state; a fetch still running for the previous id is cancelled.
        uiState.value = DetailUiState.Loading
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            uiState.value = try {
                val detail = repo.fetchSessionDetail(id)
                // Stats are optional; a failure here still shows the session.
                val stats = runCatching { repo.fetchSessionStats(id) }.getOrNull()
                // Unlike stats, a body-weight failure falls through to the catch, so the whole
                // screen shows Error.
                val bw = repo.bodyWeightKg()
                ensureActive()
                DetailUiState.Ready(detail, stats, bw)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                DetailUiState.Error("Kunde inte hämta passet — offline?")
            }
        }
    }

    companion object {
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                HistoryDetailViewModel(appContainer().gymRepository)
            }
        }
    }
}
