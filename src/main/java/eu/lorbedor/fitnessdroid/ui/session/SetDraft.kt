package eu.lorbedor.fitnessdroid.ui.session

/** Brouillon de série (champs saisis avant validation). */
data class SetDraft(
    val weight: Double? = null,
    val reps: Int? = null,
    val durationSeconds: Int? = null,
    val distanceMeters: Double? = null,
    val rpe: Double? = null,
)
