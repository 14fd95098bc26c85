package eu.lorbedor.fitnessdroid.data

import eu.lorbedor.fitnessdroid.data.local.AppDatabase
import eu.lorbedor.fitnessdroid.data.local.LocalSet
import eu.lorbedor.fitnessdroid.data.local.PendingOp
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class GymRepository(
    private val db: AppDatabase,
    private val client: GraphQlClient,
    private val auth: AuthRepository,
    private val sync: SyncEngine,
    private val store: TokenStore,
) {
    // --- Set and session edits ---

    /**
     * Correct a set row. If it is already synced we also enqueue a server update.
     */
    suspend fun updateSet(set: LocalSet) {
        db.sessionDao().updateSet(set)
        if (set.serverId == null) return // never synced — nothing to tell the server
        enqueue("update_set", set.id)
    }

    /** Delete a set. Synced sets get a `remove_set` op keyed by their server id. */
    suspend fun deleteSet(setId: Long) {
        // The row is read before it is deleted so its serverId is still available afterwards; an
        // unknown id returns without deleting or enqueuing anything.
        val set = db.sessionDao().set(setId) ?: return
        db.sessionDao().deleteSet(setId)
        // The op carries the server id in targetLocalId because the local row no longer exists to
        // be looked up. Unsynced sets are removed locally only.
        set.serverId?.let { serverId ->
            db.opDao().enqueue(PendingOp(kind = "remove_set", targetLocalId = serverId, createdAtEpochMs = System.currentTimeMillis()))
            sync.kick()
        }
    }


    /**
     * Complete a workout. [durationSecondsOverride] (optional) locks a corrected active-stopwatch
     * duration. [editedStartEpochMs] (optional) is the user's edited start — when supplied it
     * replaces the row's startedAtEpochMs and is stored as editedStartEpochMs.
     */
    suspend fun completeSession(sessionId: Long, durationSecondsOverride: Int? = null, editedStartEpochMs: Long? = null) {
        // An unknown session id is a silent no-op and enqueues nothing.
        val s = db.sessionDao().session(sessionId) ?: return
        db.sessionDao().updateSession(
            s.copy(
                status = "completed",
                durationSeconds = durationSecondsOverride,
                startedAtEpochMs = editedStartEpochMs ?: s.startedAtEpochMs,
                editedStartEpochMs = editedStartEpochMs,
            ),
        )
        enqueue("complete_session", targetLocalId = sessionId)
    }

    // --- Profile prefs --- Read from local storage.
    suspend fun bodyWeightKg(): Double = store.bodyWeightKg()
    suspend fun displayName(): String? = store.displayName()

    // --- Body measurements ---
    suspend fun fetchBodyMeasurements(): List<BodyMeasurement> {
        val query = """query{bodyMeasurements{id date weightKg musclePercent fatPercent waterPercent}}"""
        val data = client.execute(query, token = auth.bearerToken())
        // A missing bodyMeasurements field or item id throws a NullPointerException.
        return data["bodyMeasurements"]!!.jsonArray.map {
            val o = it.jsonObject
            // A missing date becomes "" and a missing weight 0.0, while absent percentages stay
            // null.
            BodyMeasurement(
                id = o["id"]!!.jsonPrimitive.content,
                date = o["date"]?.jsonPrimitive?.contentOrNull() ?: "",
                weightKg = o["weightKg"]?.jsonPrimitive?.doubleOrNull ?: 0.0,
                musclePercent = o["musclePercent"]?.jsonPrimitive?.doubleOrNull,
                fatPercent = o["fatPercent"]?.jsonPrimitive?.doubleOrNull,
                waterPercent = o["waterPercent"]?.jsonPrimitive?.doubleOrNull,
            )
        }
    }
}
