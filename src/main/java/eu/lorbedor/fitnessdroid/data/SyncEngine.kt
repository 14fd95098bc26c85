/*
 * Replays queued local workout mutations against a GraphQL backend, one op at a time and in queue
 * order. drain pulls the next op from the op DAO, runs it through execute, marks it done and
 * refreshes the status flow; the first GraphQL or network failure sets the status, schedules a
 * single delayed retry and stops the loop. execute turns each op kind into a mutation. For
 * creations it writes the returned server id back into the local row, because later ops for child
 * rows need that id. kick runs drain in the injected scope without waiting for it.
 */
package eu.lorbedor.fitnessdroid.data

import eu.lorbedor.fitnessdroid.data.local.AppDatabase
import eu.lorbedor.fitnessdroid.data.local.PendingOp
import java.io.IOException
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Läser köade mutationer ur [PendingOp] och replayar dem mot backend.
 * Stanna vid första misslyckade op —
 * senare ops kan bero på den (start → set → complete).
 */
class SyncEngine(
    private val db: AppDatabase,
    private val client: GraphQlClient,
    private val auth: AuthRepository,
    private val scope: CoroutineScope,
) {
    /**
     * Serialises drain, since kick and scheduled retries can start it concurrently and two loops
     * would pick up the same op.
     */
    private val mutex = Mutex()
    private val _status = MutableStateFlow(SyncStatus.SYNCED)
    val status: StateFlow<SyncStatus> = _status
    val pendingCount = db.opDao().pendingCount()

    fun kick() { scope.launch { drain() } }

    /**
     * The loop ends when next() returns null. A failing op is never marked done, so it stays
     * queued and is tried again before anything behind it.
     */
    suspend fun drain(): Unit = mutex.withLock {
        while (true) {
            val op = db.opDao().next() ?: break
            try {
                execute(op)
                db.opDao().done(op.id)
                // Recomputed after every success: SYNCED once the queue is empty, otherwise
                // PENDING.
                _status.value = if (db.opDao().pendingCountNow() == 0) SyncStatus.SYNCED else SyncStatus.PENDING
            } catch (e: GraphQlException) {
                // Serverfel (auth/validering) – markera ERROR, men pröva senare (kanske inloggas).
                db.opDao().update(op.copy(attempts = op.attempts + 1, lastError = e.message))
                // The attempt count and message are stored only for server errors. Network
                // failures leave attempts unchanged.
                _status.value = SyncStatus.ERROR
                scheduleRetry(op, longDelay = true)
                return
            } catch (e: IOException) {
                // Nät: bakåt-av och försök igen utan att tappa ordningen.
                _status.value = SyncStatus.OFFLINE
                // Because attempts is not raised here, repeated network failures keep the same
                // delay, for example 5 s while attempts is 0.
                scheduleRetry(op, longDelay = false)
                return
            }
        }
    }

    private var retryScheduled = false
    /**
     * Only one retry may wait at a time; calls made while one is pending are ignored.
     */
    private fun scheduleRetry(op: PendingOp, longDelay: Boolean) {
        if (retryScheduled) return
        retryScheduled = true
        scope.launch {
            delay((if (longDelay) 30_000L else 5_000L) * (op.attempts + 1).coerceAtMost(6))
            // The flag is cleared before drain runs, so a new failure inside that drain can
            // schedule the next retry.
            retryScheduled = false
            drain()
        }
    }

    /**
     * A plain return counts as success, so drain marks the op done. This happens when the target
     * row was deleted or has already been synced.
     */
    private suspend fun execute(op: PendingOp) {
        val dao = db.sessionDao()
        when (op.kind) {
            OpKind.START_SESSION -> {
                val s = dao.session(op.targetLocalId) ?: return // raderad – hoppa över
                // A session that already has a server id is not created again when the op is
                // replayed.
                if (s.serverId != null) return
                val input = buildJsonObject {
                    s.name?.let { put("name", it) }
                    s.notes?.let { put("notes", it) }
                }
                val data = client.execute(
                    "mutation(\$input: StartGymSessionInput!){startGymSession(input:\$input){id}}",
                    buildJsonObject { put("input", input) },
                    auth.bearerToken(),
                )
                val serverId = data["startGymSession"]!!.jsonObject["id"]!!.jsonPrimitive.int
                dao.updateSession(s.copy(serverId = serverId))
            }
            OpKind.ADD_EXERCISE -> {
                val e = dao.exercise(op.targetLocalId) ?: return
                if (e.serverId != null) return
                val session = dao.session(e.sessionId) ?: return
                // A parent that has not been synced yet is raised as a GraphQlException, so drain
                // takes the long-delay retry path and keeps the queue order.
                val sessionServerId = session.serverId
                    ?: throw GraphQlException(listOf("Passet är inte synkat än"))
                val input = buildJsonObject {
                    put("gymSessionId", sessionServerId)
                    put("exerciseTypeId", e.exerciseTypeId)
                    put("order", e.order)
                    e.notes?.let { put("notes", it) }
                }
                val data = client.execute(
                    "mutation(\$input: AddSessionExerciseInput!){addExerciseToSession(input:\$input){id}}",
                    buildJsonObject { put("input", input) },
                    auth.bearerToken(),
                )
                val serverId = data["addExerciseToSession"]!!.jsonObject["id"]!!.jsonPrimitive.int
                dao.updateExercise(e.copy(serverId = serverId))
            }
            OpKind.ADD_SET, OpKind.UPDATE_SET -> {
                val set = dao.set(op.targetLocalId) ?: return
                // Only ADD_SET skips rows that are already synced; UPDATE_SET is always sent.
                if (op.kind == OpKind.ADD_SET && set.serverId != null) return
                val exercise = dao.exercise(set.exerciseId) ?: return
                val exerciseServerId = exercise.serverId
                    ?: throw GraphQlException(listOf("Övningen är inte synkad än"))
                val input = buildJsonObject {
                    // A new set points at its parent exercise, while an update identifies the set
                    // by its own server id.
                    if (op.kind == OpKind.ADD_SET) put("sessionExerciseId", exerciseServerId)
                    else put("id", set.serverId ?: throw GraphQlException(listOf("Setet är inte synkat än")))
                    set.reps?.let { put("reps", it) }
                    set.weight?.let { put("weight", it) }
                    set.distanceMeters?.let { put("distanceMeters", it) }
                    set.durationSeconds?.let { put("durationSeconds", it) }
                    set.rpe?.let { put("rpe", it) }
                    put("isWarmup", set.isWarmup)
                    put("isCompleted", set.isCompleted)
                    put("order", set.order)
                }
                // Only an add returns an id that has to be stored; the update response is not
                // read.
                if (op.kind == OpKind.ADD_SET) {
                    val data = client.execute(
                        "mutation(\$input: AddSessionSetInput!){addSessionSet(input:\$input){id}}",
                        buildJsonObject { put("input", input) },
                        auth.bearerToken(),
                    )
                    val serverId = data["addSessionSet"]!!.jsonObject["id"]!!.jsonPrimitive.int
                    dao.updateSet(set.copy(serverId = serverId))
                } else {
                    client.execute(
                        "mutation(\$input: UpdateSessionSetInput!){updateSessionSet(input:\$input){id}}",
                        buildJsonObject { put("input", input) },
                        auth.bearerToken(),
                    )
                }
            }
            OpKind.REMOVE_SET -> {
                // targetLocalId is sent directly as the set id, narrowed from its stored type to
                // Int.
                val data = buildJsonObject { put("id", op.targetLocalId.toInt()) }
                client.execute(
                    "mutation(\$id: Int!){removeSessionSet(id:\$id)}",
                    data,
                    auth.bearerToken(),
                )
            }
            OpKind.COMPLETE_SESSION -> {
                val s = dao.session(op.targetLocalId) ?: return
                val serverId = s.serverId
                    ?: throw GraphQlException(listOf("Passet är inte synkat än"))
                // Runs only when a start time was edited, and it is sent before completion.
                // Instant.toString gives ISO-8601 UTC, so 0 ms becomes "1970-01-01T00:00:00Z".
                s.editedStartEpochMs?.let { ms ->
                    // Backfylla datum separat – complete hanterar bara namn + varaktighet.
                    client.execute(
                        "mutation(\$input: UpdateGymSessionInput!){updateGymSession(input:\$input){id date}}",
                        buildJsonObject {
                            put("input", buildJsonObject {
                                put("id", serverId)
                                put("date", Instant.ofEpochMilli(ms).toString())
                            })
                        },
                        auth.bearerToken(),
                    )
                }
                // name and the duration override are included only when they are non-null.
                val input = buildJsonObject {
                    put("id", serverId)
                    s.name?.let { put("name", it) }
                    s.durationSecondsOverride?.let { put("durationSecondsOverride", it) }
                }
                client.execute(
                    "mutation(\$input: CompleteGymSessionInput!){completeGymSession(input:\$input){id status}}",
                    buildJsonObject { put("input", input) },
                    auth.bearerToken(),
                )
            }
        }
    }
}
