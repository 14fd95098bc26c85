/*
 * Immutable snapshot of the workout screen: session, exercise pages, pendingCount, rest timer and
 * settings.
 */
package eu.lorbedor.fitnessdroid.ui.session

import eu.lorbedor.fitnessdroid.data.AppSettings
import eu.lorbedor.fitnessdroid.data.RestState

data class SessionUiState(
    val sessionId: Long? = null,
    val sessionName: String,
    val startedAtEpochMs: Long = 0,
    val pages: List<ExercisePage> = emptyList(),
    val pendingCount: Int = 0,
    val rest: RestState? = null,
    val settings: AppSettings = AppSettings(),
    val completedLocally: Boolean = false,
) {
    companion object {
        /**
         * Placeholder used when there is no session, with no pages.
         */
        val EMPTY = SessionUiState(sessionName = "Pass")
    }
}
