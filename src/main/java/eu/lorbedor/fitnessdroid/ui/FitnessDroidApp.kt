package eu.lorbedor.fitnessdroid.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import eu.lorbedor.fitnessdroid.data.AuthState
import eu.lorbedor.fitnessdroid.ui.login.LoginScreen

/**
 * Root of the UI: decides between the auth flow ([LoginScreen]), a full-screen loading state
 * while the session is restored, and the logged-in app ([AppRoot]). A transition to
 * [AuthState.LoggedOut] re-renders this automatically.
 */
@Composable
fun FitnessDroidApp(
    model: AppViewModel = viewModel(factory = AppViewModelFactory),
) {
    // Collection pauses while the lifecycle is below STARTED and resumes with the latest state.
    val authState by model.authState.collectAsStateWithLifecycle()

    // This effect runs again whenever the composable re-enters composition. The ViewModel's flag
    // keeps the restore to a single run.
    LaunchedEffect(Unit) { model.restoreSession() }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        when (authState) {
            // The spinner covers the time before the stored session is known, so the login screen
            // does not flash for a user who is already signed in.
            AuthState.Restoring -> Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) {
                CircularProgressIndicator()
            }
            AuthState.LoggedOut -> LoginScreen()
            is AuthState.LoggedIn -> AppRoot()
        }
    }
}
