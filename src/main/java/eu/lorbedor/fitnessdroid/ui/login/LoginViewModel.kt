package eu.lorbedor.fitnessdroid.ui.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import eu.lorbedor.fitnessdroid.data.AuthRepository
import eu.lorbedor.fitnessdroid.data.GraphQlException
import eu.lorbedor.fitnessdroid.data.TokenStore
import eu.lorbedor.fitnessdroid.ui.appContainer
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/** Logs in through [AuthRepository]; a success changes the auth state, which leaves this screen. */
class LoginViewModel(private val auth: AuthRepository, tokenStore: TokenStore) : ViewModel() {
    /** Prefilled from the stored API URL. */
    val apiUrl = MutableStateFlow("")
    val busy = MutableStateFlow(false)
    val error = MutableStateFlow<String?>(null)

    init {
        viewModelScope.launch { apiUrl.value = tokenStore.apiUrl() }
    }

    fun login(username: String, password: String) {
        busy.value = true
        error.value = null
        viewModelScope.launch {
            try {
                auth.login(username, password, apiUrl.value)
            } catch (e: GraphQlException) {
                error.value = e.messages.joinToString("\n")
            } catch (e: IOException) {
                error.value = "Kunde inte nå servern — kontrollera adressen och nätet"
            } finally {
                busy.value = false
            }
        }
    }

    companion object {
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                val c = appContainer()
                LoginViewModel(c.authRepository, c.tokenStore)
            }
        }
    }
}
