package eu.lorbedor.fitnessdroid.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import eu.lorbedor.fitnessdroid.data.AuthRepository
import eu.lorbedor.fitnessdroid.data.AuthState
import eu.lorbedor.fitnessdroid.data.GymRepository
import eu.lorbedor.fitnessdroid.data.UpdateChecker
import eu.lorbedor.fitnessdroid.data.local.CachedStartCard
import eu.lorbedor.fitnessdroid.ui.appContainer

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * View model for the home screen. Combines [GymRepository]'s observed flows with
 * [AuthRepository.state] into one [uiState]; [startFree]/[startFromCard] call [onReady] once the
 * repository call has returned.
 */
class HomeViewModel(
    private val repo: GymRepository,
    auth: AuthRepository,
    private val updateChecker: UpdateChecker,
) : ViewModel() {
    /** null = no update being offered/downloaded; see [UpdateState]. */
    val updateState = MutableStateFlow<UpdateState?>(null)

    /** The repository's display name, or null until it has been loaded. */
    val displayName = MutableStateFlow<String?>(null)

    init {
        // Load the display name once, then check for an available update.
        viewModelScope.launch {
            displayName.value = repo.displayName()
            // A null result from check() leaves updateState null. The check runs only after
            // displayName() has returned.
            updateChecker.check()?.let { updateState.value = UpdateState.Available(it) }
        }
    }

    /**
     * Single shared collection of the home screen's data; upstream flows stop 5 seconds after the
     * last subscriber leaves.
     */
    val uiState: StateFlow<HomeUiState> =
        combine(
            repo.activeSession,
            repo.startCards,
            repo.syncStatus,
            repo.pendingCount,
            auth.state,
        ) { session, cards, status, pending, state ->
            HomeUiState(
                username = (state as? AuthState.LoggedIn)?.username.orEmpty(),
                hasActiveSession = session != null,
                startCards = cards,
                syncStatus = status,
                pendingCount = pending,
            )
        }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), HomeUiState())

    fun startUpdate() {
        // Acts only while an update is Available; a second call during Downloading or after Failed
        // returns here, so two downloads never run at once.
        val info = (updateState.value as? UpdateState.Available)?.info ?: return
        viewModelScope.launch {
            try {
                // Set before download starts so the progress shows at once, not only from the
                // first callback.
                updateState.value = UpdateState.Downloading(0f)
                val apk = updateChecker.download(info) { f -> updateState.value = UpdateState.Downloading(f) }
                updateChecker.install(apk)
                // Resets to Available rather than null, so the update is still offered once
                // install() has returned.
                updateState.value = UpdateState.Available(info)
            } catch (_: Exception) {
                // Any exception from download() or install() lands here.
                updateState.value = UpdateState.Failed("Nedladdningen misslyckades — försök igen")
            }
        }
    }

    /**
     * Starts a free (no-plan) session, then calls [onReady].
     */
    fun startFree(onReady: () -> Unit) {
        // onReady runs only after startFreeSession() returns. It is skipped if that call throws or
        // the view model is cleared first.
        viewModelScope.launch {
            repo.startFreeSession()
            onReady()
        }
    }

    /**
     * Starts a session from [card], then calls [onReady] after the repository call returns.
     */
    fun startFromCard(card: CachedStartCard, onReady: () -> Unit) {
        // Same as startFree: onReady is skipped if startFromCard() throws or the scope is
        // cancelled.
        viewModelScope.launch {
            repo.startFromCard(card)
            onReady()
        }
    }

    companion object {
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                val container = appContainer()
                HomeViewModel(container.gymRepository, container.authRepository, container.updateChecker)
            }
        }
    }
}
