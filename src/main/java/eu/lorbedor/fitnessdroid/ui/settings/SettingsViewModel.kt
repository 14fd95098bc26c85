/*
 * Backs the settings screen by exposing stored app settings as a state flow and forwarding each
 * edit to the settings store in a coroutine. The server URL is kept separately as an editable
 * flow. It is filled once from the token store and written back only when saveApiUrl is called.
 * All writes run on viewModelScope, so they are cancelled with the view model. The factory builds
 * it from the app container's stores.
 */
package eu.lorbedor.fitnessdroid.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.lifecycle.ViewModelProvider
import eu.lorbedor.fitnessdroid.data.AppSettings
import eu.lorbedor.fitnessdroid.data.CredentialStore
import eu.lorbedor.fitnessdroid.data.RestAlert
import eu.lorbedor.fitnessdroid.data.RestTimerStyle
import eu.lorbedor.fitnessdroid.data.SettingsStore
import eu.lorbedor.fitnessdroid.data.TokenStore
import eu.lorbedor.fitnessdroid.ui.appContainer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class SettingsViewModel(
    private val store: SettingsStore,
    private val tokenStore: TokenStore,
    private val credentialStore: CredentialStore,
) : ViewModel() {

    /**
     * Holds a default AppSettings() until the store emits, and keeps collecting for 5 seconds
     * after the last subscriber leaves.
     */
    val settings: StateFlow<AppSettings> =
        store.settings.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), AppSettings())

    fun setStyle(value: RestTimerStyle) = viewModelScope.launch { store.setRestTimerStyle(value) }
    fun setAlert(value: RestAlert) = viewModelScope.launch { store.setRestAlert(value) }
    /**
     * Adds to the current snapshot, so with 60 stored and delta 15 it writes 75. If nothing has
     * collected yet, it adds to the default value instead.
     */
    fun adjustRestSeconds(delta: Int) = viewModelScope.launch {
        store.setDefaultRestSeconds(settings.value.defaultRestSeconds + delta)
    }
    fun setWeightStep(value: Double) = viewModelScope.launch { store.setWeightStep(value) }
    fun addCustomBar(value: Double) = viewModelScope.launch { store.addCustomBarWeight(value) }
    fun removeCustomBar(value: Double) = viewModelScope.launch { store.removeCustomBarWeight(value) }

    /** Toggle re-login; disabling it also removes the stored credentials. */
    fun setAutoRelogin(value: Boolean) = viewModelScope.launch {
        store.setAutoRelogin(value)
        // Credentials are cleared only after the flag is written, and runCatching swallows any
        // failure from clear.
        if (!value) runCatching { credentialStore.clear() }
    }

    // --- Server URL ---------------------------------------------------------

    val apiUrl = MutableStateFlow("")

    /**
     * This runs after apiUrl is initialized because apiUrl is declared above it. The loaded URL
     * overwrites any edit made before the load finishes.
     */
    init {
        viewModelScope.launch { apiUrl.value = tokenStore.apiUrl() }
    }

    fun onApiUrlChange(value: String) { apiUrl.value = value }

    /** Save the trimmed server URL. */
    fun saveApiUrl() = viewModelScope.launch { tokenStore.saveApiUrl(apiUrl.value.trim()) }

    companion object {
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                val c = appContainer()
                SettingsViewModel(c.settingsStore, c.tokenStore, c.credentialStore)
            }
        }
    }
}
