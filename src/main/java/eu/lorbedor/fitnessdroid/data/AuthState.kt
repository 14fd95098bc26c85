package eu.lorbedor.fitnessdroid.data

/** Session state. */
sealed interface AuthState {
    /** The session is being restored. */
    data object Restoring : AuthState
    /**
     * Sealed, so a when over these three states needs no else branch.
     */
    data object LoggedOut : AuthState
    data class LoggedIn(val username: String) : AuthState
}
