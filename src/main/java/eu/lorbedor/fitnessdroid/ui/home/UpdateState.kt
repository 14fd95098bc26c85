package eu.lorbedor.fitnessdroid.ui.home

import eu.lorbedor.fitnessdroid.data.UpdateChecker

/** An app update being offered, downloaded (progress 0..1) or failed. */
sealed interface UpdateState {
    data class Available(val info: UpdateChecker.UpdateInfo) : UpdateState
    data class Downloading(val progress: Float) : UpdateState
    data class Failed(val message: String) : UpdateState
}
