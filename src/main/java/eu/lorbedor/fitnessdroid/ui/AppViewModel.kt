package eu.lorbedor.fitnessdroid.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import eu.lorbedor.fitnessdroid.data.AuthRepository
import eu.lorbedor.fitnessdroid.data.AuthState
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Owns the auth lifecycle for the UI: exposes [authState], which decides Login vs AppRoot, and
 * kicks off the initial session restore through [AuthRepository].
 */
class AppViewModel(private val auth: AuthRepository) : ViewModel() {
    /**
     * Exposes the repository's flow directly, so the UI sees every auth change made elsewhere,
     * including logout.
     */
    val authState: StateFlow<AuthState> = auth.state

    private var restored = false

    /** Restore the session exactly once. */
    fun restoreSession() {
        // The flag is set before launching, so a second call, even one made while a restore is
        // still running, starts nothing.
        if (restored) return
        restored = true
        viewModelScope.launch { auth.restoreSession() }
    }
}
