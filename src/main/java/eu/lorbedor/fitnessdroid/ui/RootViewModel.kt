package eu.lorbedor.fitnessdroid.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import eu.lorbedor.fitnessdroid.data.GymRepository
import eu.lorbedor.fitnessdroid.data.RestState
import eu.lorbedor.fitnessdroid.data.RestTimerController
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Root VM bridging the [GymRepository] and the [RestTimerController] to the nav shell:
 *  - [hasActiveSession] tells whether a session is currently running
 *  - [restState] exposes the rest-timer state
 *  - [pendingCount] exposes the repository's pending count
 *  - [startOrResume] either continues the live session or creates a new free
 *    session, then invokes the provided callback.
 */
class RootViewModel(
    private val repo: GymRepository,
    restTimer: RestTimerController,
) : ViewModel() {
    val hasActiveSession: Flow<Boolean> = repo.activeSession.map { it != null }
    val restState: StateFlow<RestState?> = restTimer.state
    val pendingCount: Flow<Int> = repo.pendingCount

    /**
     * Started eagerly so that .value is current when startOrResume reads it. With Lazily nothing
     * here ever subscribes, so the value would stay null and every call would start a new free
     * session.
     */
    private val activeSessionState = repo.activeSession
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    init {
        // Runs once per ViewModel instance, not once per collector.
        repo.refreshAllAsync()
    }

    fun startOrResume(onReady: () -> Unit) {
        viewModelScope.launch {
            // A snapshot of the latest emission. A session started or ended after that emission is
            // not seen here.
            val active = activeSessionState.value
            if (active == null) repo.startFreeSession()
            // Runs only after startFreeSession returns, so the callback can rely on the new
            // session. It also runs when an existing session is resumed.
            onReady()
        }
    }

    companion object {
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                val c = appContainer()
                RootViewModel(c.gymRepository, c.restTimer)
            }
        }
    }
}
