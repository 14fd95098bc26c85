package eu.lorbedor.fitnessdroid.ui.picker

import eu.lorbedor.fitnessdroid.data.local.CachedMuscle
import eu.lorbedor.fitnessdroid.data.local.CachedMuscleGroup

/** State for the exercise picker screen. */
data class PickerUiState(
    val query: String = "",
    val groups: List<CachedMuscleGroup> = emptyList(),
    val musclesInGroup: List<CachedMuscle> = emptyList(),
    val selectedGroupId: Int? = null,
    val selectedMuscleId: Int? = null,
    val exercises: List<ExerciseRow> = emptyList(),
)
