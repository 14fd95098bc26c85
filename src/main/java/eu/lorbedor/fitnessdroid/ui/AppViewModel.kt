package eu.lorbedor.fitnessdroid.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import eu.lorbedor.fitnessdroid.AppContainer
import eu.lorbedor.fitnessdroid.FitnessDroidApplication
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

/**
 * Every AppViewModel gets the single AuthRepository held by the application's container.
 */
val AppViewModelFactory: ViewModelProvider.Factory = viewModelFactory {
    initializer {
        AppViewModel(appContainer().authRepository)
    }
}

/**
 * The cast requires the manifest's Application class to be FitnessDroidApplication; any other
 * class throws ClassCastException here.
 */
fun CreationExtras.appContainer(): AppContainer =
    (this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as FitnessDroidApplication).container
