package eu.lorbedor.fitnessdroid.data

import eu.lorbedor.fitnessdroid.data.local.AppDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class GymRepository(
    private val db: AppDatabase,
    private val client: GraphQlClient,
    private val auth: AuthRepository,
    private val sync: SyncEngine,
    private val store: TokenStore,
    private val scope: CoroutineScope,
) {
    // ---------- body metrics ----------

    /** Records a body measurement with the `addBodyMeasurement` mutation; on a GraphQL error it
     *  falls back to the weight-only `updateBodyWeight` mutation. */
    suspend fun addBodyMeasurement(
        weightKg: Double,
        dateIso: String?,
        musclePercent: Double?,
        fatPercent: Double?,
        waterPercent: Double?,
    ): Unit {
        // The local weight is saved only after one of the two mutations returns; if the fallback
        // also throws, nothing is stored.
        try {
            val input = buildJsonObject {
                put("input", buildJsonObject {
                    put("weightKg", weightKg)
                    // Null optional fields are left out of the input rather than sent as JSON
                    // null.
                    if (dateIso != null) put("date", dateIso)
                    if (musclePercent != null) put("musclePercent", musclePercent)
                    if (fatPercent != null) put("fatPercent", fatPercent)
                    if (waterPercent != null) put("waterPercent", waterPercent)
                })
            }
            client.execute(
                "mutation(\$input: AddBodyMeasurementInput!){addBodyMeasurement(input:\$input){id}}",
                input,
                auth.bearerToken(),
            )
        } catch (e: GraphQlException) {
            // The fallback sends only the weight, so the date and the percentages are lost on this
            // path. Only GraphQlException triggers it; any other failure propagates.
            val input = buildJsonObject { put("w", weightKg) }
            client.execute(
                "mutation(\$w: Float){updateBodyWeight(bodyWeightKg:\$w){bodyWeightKg}}",
                input,
                auth.bearerToken(),
            )
        }
        // Keep the latest weight locally.
        store.saveBodyWeight(weightKg)
    }

    /** Edits an existing measurement (any field). */
    suspend fun updateBodyMeasurement(
        id: String,
        weightKg: Double,
        dateIso: String?,
        musclePercent: Double? = null,
        fatPercent: Double? = null,
        waterPercent: Double? = null,
    ) {
        val input = buildJsonObject {
            put("input", buildJsonObject {
                put("id", id)
                put("weightKg", weightKg)
                // As in addBodyMeasurement, null optional fields are omitted from the input, while
                // id and weightKg are always sent.
                if (dateIso != null) put("date", dateIso)
                if (musclePercent != null) put("musclePercent", musclePercent)
                if (fatPercent != null) put("fatPercent", fatPercent)
                if (waterPercent != null) put("waterPercent", waterPercent)
            })
        }
        client.execute(
            "mutation(\$input: UpdateBodyMeasurementInput!){updateBodyMeasurement(input:\$input){id}}",
            input,
            auth.bearerToken(),
        )
    }

    /** Deletes a measurement. */
    suspend fun deleteBodyMeasurement(id: String) {
        val input = buildJsonObject { put("id", id) }
        client.execute(
            "mutation(\$id: UUID!){deleteBodyMeasurement(id:\$id)}",
            input,
            auth.bearerToken(),
        )
    }

    // ---------- history ----------
    suspend fun personalBests(): Map<Pair<Int, Int>, Double> =
        db.cacheDao().personalBests().associate { Pair(it.exerciseTypeId, it.reps) to it.weight }

    /** Best-effort background refresh of reference data and the server's active session,
     *  then kicks the sync engine. */
    fun refreshAllAsync() {
        // Each step is wrapped in runCatching so a failure in one does not skip the next, and
        // sync.kick() runs even if both fail.
        scope.launch {
            runCatching { refreshReferenceData() }
            runCatching { adoptServerActiveSession() }
            sync.kick()
        }
    }
}
