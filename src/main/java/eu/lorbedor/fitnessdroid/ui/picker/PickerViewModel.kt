/*
 * Builds the exercise picker's screen state by merging the repository's exercise types, muscle
 * groups and muscles with three user-set filters: search text, group and muscle. The setter
 * methods write the filter flows, and any change in them or in repository data recomputes the
 * filtered, labelled exercise rows in uiState. Picking an exercise adds it to the active session
 * and then calls back.
 */
package eu.lorbedor.fitnessdroid.ui.picker

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import eu.lorbedor.fitnessdroid.data.GymRepository
import eu.lorbedor.fitnessdroid.ui.appContainer
import eu.lorbedor.fitnessdroid.ui.common.MuscleIcons
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class PickerViewModel(private val repo: GymRepository) : ViewModel() {

    /**
     * Holds the text as typed; trimming happens only when matching.
     */
    private val query = MutableStateFlow("")
    private val selectedGroup = MutableStateFlow<Int?>(null)
    private val selectedMuscle = MutableStateFlow<Int?>(null)

    init {
        // Load the catalogue when nothing is cached locally yet.
        viewModelScope.launch { if (repo.exerciseTypes.first().isEmpty()) repo.refreshAllAsync() }
    }

    /**
     * Bundles the three filters so the main combine takes four flows instead of six.
     */
    private val filters = combine(query, selectedGroup, selectedMuscle) { q, g, m -> Filters(q, g, m) }

    /**
     * Stays collected for five seconds after the last subscriber leaves, and starts from an empty
     * PickerUiState until the first emission.
     */
    val uiState: StateFlow<PickerUiState> = combine(
        repo.exerciseTypes,
        repo.muscleGroups,
        repo.muscles,
        filters,
    ) { types, groups, muscles, f ->
        val muscleToGroup = muscles.associate { it.id to it.muscleGroupId }
        val musclesByGroup = muscles.groupBy { it.muscleGroupId }
        val groupName = groups.associate { it.id to it.name }
        val groupIcon = groups.associate { it.id to it.iconKey }

        // muscleIds is a comma-separated string; for example "3, 7,x" parses to [3, 7], and
        // entries that are not numbers are dropped.
        val filtered = types.filter { t ->
            val ids = t.muscleIds.split(",").mapNotNull { it.trim().toIntOrNull() }
            // A type matches a group when any of its muscles belongs to that group.
            val byGroup = f.groupId == null || ids.any { muscleToGroup[it] == f.groupId }
            val byMuscle = f.muscleId == null || f.muscleId in ids
            // A blank query matches every type.
            val byQuery = f.query.isBlank() || t.name.contains(f.query.trim(), ignoreCase = true)
            byGroup && byMuscle && byQuery
        }

        PickerUiState(
            query = f.query,
            groups = groups,
            musclesInGroup = f.groupId?.let { musclesByGroup[it] } ?: emptyList(),
            selectedGroupId = f.groupId,
            selectedMuscleId = f.muscleId,
            exercises = filtered.map { t ->
                val ids = t.muscleIds.split(",").mapNotNull { it.trim().toIntOrNull() }
                // Skips muscle ids that are missing from the muscle list, so the icon comes from
                // the first known muscle's group.
                val firstGroupId = ids.firstNotNullOfOrNull { muscleToGroup[it] }
                // Group names are deduplicated in order; muscles 3 and 4 in the same group give
                // one label.
                val muscleLabels = ids.mapNotNull { muscleToGroup[it] }.distinct().mapNotNull { groupName[it] }
                ExerciseRow(
                    id = t.id,
                    name = t.name,
                    subtitle = buildString {
                        // Falls back to this label when no muscle maps to a known group.
                        append(muscleLabels.joinToString(" · ").ifEmpty { "Övrigt" })
                        t.lastWeight?.let { append("  ·  senast ${it.compact()} kg") }
                    },
                    badges = buildList {
                        if (t.tracksWeight) add("KG")
                        if (t.tracksReps) add("REPS")
                        if (t.tracksDuration) add("TID")
                        if (t.tracksDistance) add("M")
                    },
                    favorite = t.isFavorite,
                    icon = MuscleIcons.resolve(firstGroupId?.let { groupIcon[it] }, firstGroupId?.let { groupName[it] }),
                )
            },
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), PickerUiState())

    fun refresh() { repo.refreshAllAsync() }
    fun onQueryChange(value: String) { query.value = value }
    /**
     * Clears the muscle, since the muscle choices depend on the chosen group.
     */
    fun selectGroup(id: Int?) { selectedGroup.value = id; selectedMuscle.value = null }
    fun selectMuscle(id: Int?) { selectedMuscle.value = id }
    fun toggleFavorite(exerciseTypeId: Int, favorite: Boolean) { repo.toggleFavoriteExercise(exerciseTypeId, favorite) }

    /**
     * Does nothing, and never calls onDone, when there is no active session.
     */
    fun pick(exerciseTypeId: Int, onDone: () -> Unit) {
        viewModelScope.launch {
            val session = repo.activeSession.first() ?: return@launch
            repo.addExercise(session.id, exerciseTypeId)
            // Runs on viewModelScope's main dispatcher after addExercise.
            onDone()
        }
    }

    private data class Filters(val query: String, val groupId: Int?, val muscleId: Int?)

    companion object {
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            // Pulls the repository from the app container so the framework can create this
            // ViewModel without arguments.
            initializer { PickerViewModel(appContainer().gymRepository) }
        }
    }
}

/**
 * Whole numbers drop the decimals and others keep up to two; for example 80.0 gives "80", 82.5 gives
 * "82.5" and 21.25 gives "21.25". The default locale decides the decimal separator, so it may show "82,5".
 */
private fun Double.compact(): String = if (this % 1.0 == 0.0) toInt().toString() else "%.2f".format(this).trimEnd('0').trimEnd('.', ',')
