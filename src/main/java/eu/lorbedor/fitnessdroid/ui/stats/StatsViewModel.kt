package eu.lorbedor.fitnessdroid.ui.stats

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import eu.lorbedor.fitnessdroid.data.BodyMeasurement
import eu.lorbedor.fitnessdroid.data.GymRepository
import eu.lorbedor.fitnessdroid.ui.appContainer
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class StatsViewModel(private val repo: GymRepository) : ViewModel() {

    val period = MutableStateFlow("month")
    val uiState = MutableStateFlow<StatsUiState>(StatsUiState.Loading)

    /** Mätningar för viktgrafen — hela historiken, oavsett tidsfilter. */
    val bodyMeasurements = MutableStateFlow<List<BodyMeasurement>>(emptyList())

    private var loadJob: Job? = null

    init {
        load()
        refreshMeasurements()
    }

    fun refreshMeasurements() {
        // Failures are swallowed, so the graph keeps its previous list, which stays empty until
        // the first successful fetch.
        viewModelScope.launch { runCatching { bodyMeasurements.value = repo.fetchBodyMeasurements() } }
    }

    fun setPeriod(id: String) {
        // Re-selecting the current period neither refetches nor flashes the loading state.
        if (period.value == id) return
        period.value = id
        load()
    }

    fun load() {
        // Loading is set before the coroutine starts, so the screen switches immediately; any
        // exception then becomes the same Error message. A fetch still running for the previous
        // period is cancelled, so it can never finish last and show its period under this one.
        uiState.value = StatsUiState.Loading
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            uiState.value = try {
                StatsUiState.Ready(repo.fetchStats(period.value).also { ensureActive() })
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                StatsUiState.Error("Kunde inte hämta statistiken — offline?")
            }
        }
    }

    companion object {
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer { StatsViewModel(appContainer().gymRepository) }
        }
    }
}
