/*
 * Drives the active workout screen by turning the repository's active session into per-exercise
 * pages and merging them with the rest timer and settings into one StateFlow, which starts from
 * EMPTY and stays active five seconds after the last collector leaves. Each page's draft comes
 * from the local draft map once the user has edited it; until then it is pre-filled from the last
 * logged set or the exercise type's history. Actions look up pages or sets in the current uiState,
 * then launch repository writes in viewModelScope. A separate flow tracks the history sheet
 * through loading, ready and error.
 */
package eu.lorbedor.fitnessdroid.ui.session

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import eu.lorbedor.fitnessdroid.data.ExerciseHistory
import eu.lorbedor.fitnessdroid.data.GymRepository
import eu.lorbedor.fitnessdroid.data.RestTimerController
import eu.lorbedor.fitnessdroid.data.SettingsStore
import eu.lorbedor.fitnessdroid.data.local.CachedExerciseType
import eu.lorbedor.fitnessdroid.data.local.LocalSet
import eu.lorbedor.fitnessdroid.ui.appContainer
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class SessionViewModel(
    private val repo: GymRepository,
    private val restTimer: RestTimerController,
    private val settingsStore: SettingsStore,
) : ViewModel() {

    /**
     * État de la frise de progression d'un exercice.
     */
    sealed interface HistorySheetState {
        data class Loading(val exerciseName: String) : HistorySheetState
        data class Ready(
            val exerciseName: String,
            val history: ExerciseHistory,
        ) : HistorySheetState
        data class Error(val exerciseName: String) : HistorySheetState
    }

    // Poids de corps et records personnels, chargés à l'init.
    val bodyWeightKg = MutableStateFlow<Double?>(null)
    /**
     * The init coroutine sets this and bodyWeightKg once per ViewModel, and the map keeps the
     * repository's keys unchanged.
     */
    val personalBests = MutableStateFlow<Map<Pair<Int, Int>, Double>>(emptyMap())

    /** Frise de progression ouverte, null = fermée. */
    private val _historySheet = MutableStateFlow<HistorySheetState?>(null)
    val historySheet: StateFlow<HistorySheetState?> = _historySheet.asStateFlow()

    /** Saisies en cours, par exercice de session. */
    private val drafts = MutableStateFlow<Map<Long, SetDraft>>(emptyMap())

    private val sessionFlow = repo.activeSession

    /**
     * flatMapLatest cancels the combine for the previous session as soon as a new session, or
     * null, arrives, so pages never mix two sessions.
     */
    private val bundleFlow: Flow<SessionUiState> =
        sessionFlow.flatMapLatest { session ->
            if (session == null) {
                // With no session, pages stay empty, so every page lookup in the actions below
                // finds nothing and returns.
                flowOf(SessionUiState.EMPTY)
            } else {
                // Rebuilds every page whenever exercises, sets, cached types, drafts or the
                // pending count emit, so editing one draft recomputes them all.
                combine(
                    repo.exercises(session.id),
                    repo.setsForSession(session.id),
                    repo.exerciseTypes,
                    drafts,
                    repo.pendingCount,
                ) { exercises, sets, types, draftMap, pending ->
                    val typesById = types.associateBy { it.id }
                    val setsByExercise = sets.groupBy { it.exerciseId }
                    SessionUiState(
                        sessionId = session.id,
                        sessionName = session.name ?: "Fritt pass",
                        startedAtEpochMs = session.startedAtEpochMs,
                        pages = exercises.map { exercise ->
                            val type = typesById[exercise.exerciseTypeId]
                            val done = setsByExercise[exercise.id].orEmpty()
                            // A stored draft wins over the pre-fill, so after logSet the page
                            // keeps the user's last entered values. For the text, lastWeight 80.0
                            // with lastReps 5 gives "Senast: 80 kg × 5". Without lastWeight the
                            // text is null, even if lastReps is set.
                            ExercisePage(
                                localId = exercise.id,
                                type = type,
                                name = type?.name ?: "Övning ${exercise.order}",
                                doneSets = done,
                                draft = draftMap[exercise.id]
                                    ?: initialDraft(type, done),
                                lastPerformanceText = type?.lastWeight?.let { w ->
                                    "Senast: ${w.compact()} kg" +
                                        (type.lastReps?.let { " × $it" } ?: "")
                                },
                            )
                        },
                        pendingCount = pending,
                    )
                }
            }
        }

    /** État affichable : données focus + chrono + réglages, combinés. */
    val uiState: StateFlow<SessionUiState> = combine(
        bundleFlow,
        restTimer.state,
        settingsStore.settings,
    ) { bundle, restState, settings ->
        bundle.copy(rest = restState, settings = settings)
    }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        SessionUiState.EMPTY,
    )

    /**
     * Runs once when the ViewModel is created, and this class sets these two flows nowhere else.
     */
    init {
        viewModelScope.launch {
            bodyWeightKg.value = repo.bodyWeightKg()
            personalBests.value = repo.personalBests()
        }
    }

    /** Saisie pré-remplie de la prochaine série : reprend la
     *  dernière série du pass, sinon le last historique, sinon les défauts
     *  selon les champs suivis. */
    private fun initialDraft(type: CachedExerciseType?, doneSets: List<LocalSet>): SetDraft {
        // Each field takes the first non-null of the session's last set, the type's last recorded
        // value, then a default only if the type tracks that field. For example, with no sets,
        // lastWeight 60.0, lastReps null and tracksReps true, the draft is weight 60.0 and reps 8.
        // An unknown type gives all nulls. RPE only comes from the last set.
        val lastSet = doneSets.lastOrNull()
        return SetDraft(
            weight = lastSet?.weight ?: type?.lastWeight ?: if (type?.tracksWeight == true) 20.0 else null,
            reps = lastSet?.reps ?: type?.lastReps ?: if (type?.tracksReps == true) 8 else null,
            durationSeconds = lastSet?.durationSeconds ?: type?.lastDurationSeconds ?: if (type?.tracksDuration == true) 30 else null,
            distanceMeters = lastSet?.distanceMeters ?: type?.lastDistanceMeters ?: if (type?.tracksDistance == true) 1000.0 else null,
            rpe = lastSet?.rpe,
        )
    }

    /** Met à jour la saisie d'un exercice. */
    fun updateDraft(exerciseId: Long, transform: (SetDraft) -> SetDraft) {
        // Starts from the draft currently shown, so the first edit keeps the other pre-filled
        // fields. While uiState still holds EMPTY, no page matches and the edit is dropped.
        val page = uiState.value.pages.find { it.localId == exerciseId } ?: return
        // Replacing the map makes the drafts flow emit, which rebuilds the pages through the
        // combine above.
        drafts.value = drafts.value + (exerciseId to transform(page.draft))
    }

    /**
     * Valide la série : la persiste et relance le chrono de repos.
     * Les champs non suivis par le type d'exercice sont omis.
     */
    fun logSet(exerciseId: Long) {
        // The draft is captured before the coroutine runs, so later edits do not change what gets
        // logged.
        val page = uiState.value.pages.find { it.localId == exerciseId } ?: return
        val draft = page.draft
        // The rest timer starts only after repo.logSet returns. If that call throws, the timer is
        // not started.
        viewModelScope.launch {
            val type = page.type
            // With an unknown type, reps and weight are still sent but distance and duration are
            // dropped. For example, reps 8, weight 20.0 and distance 1000.0 log only 8 × 20.0.
            // Every set logged here is a working set.
            repo.logSet(
                exerciseId = exerciseId,
                reps = draft.reps.takeIf { type == null || type.tracksReps },
                weight = draft.weight.takeIf { type == null || type.tracksWeight },
                distanceMeters = draft.distanceMeters.takeIf { type?.tracksDistance == true },
                durationSeconds = draft.durationSeconds.takeIf { type?.tracksDuration == true },
                rpe = draft.rpe,
                isWarmup = false,
            )
            // Durée de repos propre à l'exercice, null si le type est inconnu.
            restTimer.start(type?.defaultRestSeconds)
        }
    }

    fun adjustRest(delta: Int) = restTimer.adjust(delta)
    fun skipRest() = restTimer.dismiss()

    /** Correction d'une série déjà loggée. */
    fun saveEditedSet(setId: Long, draft: SetDraft) {
        // Searches the sets of every page, so an id outside the current session is ignored.
        val original = uiState.value.pages
            .flatMap { it.doneSets }
            .find { it.id == setId } ?: return
        // Unlike logSet, every draft field is written as is, even fields the type does not track.
        // The id and all other fields come from the original set.
        viewModelScope.launch {
            repo.updateSet(
                original.copy(
                    reps = draft.reps,
                    weight = draft.weight,
                    distanceMeters = draft.distanceMeters,
                    durationSeconds = draft.durationSeconds,
                    rpe = draft.rpe,
                ),
            )
        }
    }

    /** Suppression d'une série déjà loggée. */
    fun deleteSet(setId: Long) {
        // No lookup is done here, and the page only changes when setsForSession emits again.
        viewModelScope.launch { repo.deleteSet(setId) }
    }

    /**
     * Ouvre la frise de progression de l'exercice de la page.
     * Pas d'exercice résolu → no-op.
     */
    fun openExerciseHistory(page: ExercisePage) {
        // A page with an unknown type has no id to fetch, so the sheet state stays as it was.
        val typeId = page.type?.id ?: return
        // Set at once, so the sheet opens before the fetch returns. Any exception from the fetch
        // replaces it with Error under the same name.
        _historySheet.value = HistorySheetState.Loading(page.name)
        viewModelScope.launch {
            try {
                val history = repo.fetchExerciseHistory(typeId)
                _historySheet.value = HistorySheetState.Ready(page.name, history)
            } catch (e: Exception) {
                _historySheet.value = HistorySheetState.Error(page.name)
            }
        }
    }

    /** Ferme la frise de progression. */
    fun closeExerciseHistory() {
        _historySheet.value = null
    }

    /**
     * Termine la séance active : arrête le chrono, clôture la séance
     * puis appelle onDone.
     */
    fun completeSession(
        durationSecondsOverride: Int?,
        editedStartEpochMs: Long?,
        onDone: () -> Unit,
    ) {
        viewModelScope.launch {
            // Falls back to the first active session from the repository while uiState has no id,
            // for example with no collector yet. With no session at all, nothing happens and
            // onDone is not called.
            val sessionId = uiState.value.sessionId
                ?: sessionFlow.first()?.id
                ?: return@launch
            // The timer is dismissed before the session is closed, and onDone runs only after
            // repo.completeSession returns. If that call throws, onDone is skipped.
            restTimer.dismiss()
            repo.completeSession(sessionId, durationSecondsOverride, editedStartEpochMs)
            onDone()
        }
    }

    companion object {
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                val c = appContainer()
                SessionViewModel(c.gymRepository, c.restTimer, c.settingsStore)
            }
        }
    }
}

/** Formate un nombre en omettant les décimales nulles (80 plutôt que 80.0). */
fun Double.compact(): String =
    if (this % 1.0 == 0.0) toInt().toString() else "%.2f".format(this).trimEnd('0').trimEnd('.', ',')
