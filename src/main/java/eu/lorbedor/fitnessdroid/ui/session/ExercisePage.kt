package eu.lorbedor.fitnessdroid.ui.session

import eu.lorbedor.fitnessdroid.data.local.CachedExerciseType
import eu.lorbedor.fitnessdroid.data.local.LocalSet

/** Une page du pager : un exercice, ses séries terminées et le brouillon de série. */
data class ExercisePage(
    val localId: Long,
    val type: CachedExerciseType?,
    val name: String,
    val doneSets: List<LocalSet>,          // séries enregistrées
    val draft: SetDraft,                   // saisie de la prochaine série
    val lastPerformanceText: String?,
)
