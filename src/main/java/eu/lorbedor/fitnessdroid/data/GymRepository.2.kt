package eu.lorbedor.fitnessdroid.data

import eu.lorbedor.fitnessdroid.data.local.AppDatabase
import eu.lorbedor.fitnessdroid.data.local.CachedExerciseType
import eu.lorbedor.fitnessdroid.data.local.CachedMuscle
import eu.lorbedor.fitnessdroid.data.local.CachedMuscleGroup
import eu.lorbedor.fitnessdroid.data.local.CachedStartCard
import eu.lorbedor.fitnessdroid.data.local.LocalExercise
import eu.lorbedor.fitnessdroid.data.local.LocalSession
import eu.lorbedor.fitnessdroid.data.local.LocalSet
import eu.lorbedor.fitnessdroid.data.local.PendingOp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * Domain facade over the local database. Writes go to the local tables first and are
 * then enqueued to the SyncEngine.
 */
class GymRepository(
    private val db: AppDatabase,
    private val client: GraphQlClient,
    private val auth: AuthRepository,
    private val sync: SyncEngine,
    private val store: TokenStore,
    private val scope: CoroutineScope,
) {

    // ---- read side ----------------------------------------------------------
    val activeSession: Flow<LocalSession?> = db.sessionDao().activeSession()
    fun exercises(sessionId: Long): Flow<List<LocalExercise>> = db.sessionDao().exercises(sessionId)
    fun setsForSession(sessionId: Long): Flow<List<LocalSet>> = db.sessionDao().setsForSession(sessionId)
    val exerciseTypes: Flow<List<CachedExerciseType>> = db.cacheDao().exerciseTypes()
    val muscleGroups: Flow<List<CachedMuscleGroup>> = db.cacheDao().muscleGroups()
    val muscles: Flow<List<CachedMuscle>> = db.cacheDao().muscles()
    val startCards: Flow<List<CachedStartCard>> = db.cacheDao().startCards()
    val pendingCount: Flow<Int> = db.opDao().pendingCount()
    val syncStatus: StateFlow<SyncStatus> = sync.status

    // ---- enqueue a mutation op ----------------------------------------------
    private suspend fun enqueue(kind: String, targetLocalId: Long) {
        db.opDao().enqueue(PendingOp(
            kind = kind,
            targetLocalId = targetLocalId,
            createdAt = System.currentTimeMillis(),
        ))
        // The kick comes after the insert, so the new op is already in the table when sync is
        // woken.
        sync.kick()
    }

    // ---- session / structure (local-first) ----------------------------------
    suspend fun startFreeSession(name: String? = null): Long {
        val id = db.sessionDao().insertSession(LocalSession(
            title = name,
            startedAt = System.currentTimeMillis(),
        ))
        enqueue("start_session", id)
        return id
    }

    suspend fun startFromCard(card: CachedStartCard): Long {
        val id = db.sessionDao().insertSession(LocalSession(
            title = card.title,
            startedAt = System.currentTimeMillis(),
        ))
        // The session's op is queued before any of its exercise ops, so each exercise op follows
        // the session it belongs to.
        enqueue("start_session", id)
        // Expand the card into pending exercises in slot order.
        val ids = card.exerciseTypeIds.split(",").mapNotNull { it.trim().toIntOrNull() }
        // Card ids are parsed from a comma-separated string, and blank or non-numeric entries are
        // dropped, so slots are numbered over the parsed ids only: "3, x,7" gives types 3 and 7 in
        // slots 1 and 2.
        ids.forEachIndexed { index, typeId ->
            val exId = db.sessionDao().insertExercise(LocalExercise(
                sessionLocalId = id, exerciseTypeId = typeId, slotOrder = index + 1,
            ))
            enqueue("add_exercise", exId)
        }
        return id
    }

    suspend fun addExercise(sessionId: Long, exerciseTypeId: Int): Long {
        // Slots are 1-based and appended after the current count: with two exercises, the new one
        // gets slot 3.
        val order = db.sessionDao().exerciseCount(sessionId) + 1
        val id = db.sessionDao().insertExercise(LocalExercise(
            sessionLocalId = sessionId, exerciseTypeId = exerciseTypeId, slotOrder = order,
        ))
        enqueue("add_exercise", id)
        refreshLastPerformance(exerciseTypeId)
        return id
    }

    suspend fun logSet(
        exerciseId: Long, reps: Int?, weight: Double?, distanceMeters: Double?,
        durationSeconds: Int?, rpe: Double?, isWarmup: Boolean,
    ): Long {
        // Set order is 1-based per exercise: the first set logged for an exercise gets 1.
        val order = db.sessionDao().setCount(exerciseId) + 1
        val id = db.sessionDao().insertSet(LocalSet(
            exerciseLocalId = exerciseId, setOrder = order, reps = reps, weight = weight,
            distanceMeters = distanceMeters, durationSeconds = durationSeconds, rpe = rpe,
            isWarmup = isWarmup, completedAt = System.currentTimeMillis(),
        ))
        enqueue("add_set", id)
        // If the exercise row is not found, the set is still stored and queued, and only the
        // last-performance cache is left unchanged.
        db.sessionDao().exercise(exerciseId)?.let {
            db.cacheDao().updateLastPerformance(it.exerciseTypeId, weight, reps, durationSeconds, distanceMeters)
        }
        return id
    }

}
