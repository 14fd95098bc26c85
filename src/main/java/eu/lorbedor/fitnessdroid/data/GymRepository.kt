/*
 * Bridges the local database, the GraphQL client and the sync engine for a workout log. Session,
 * exercise and set writes go into local tables first, then are recorded as a PendingOp and
 * followed by sync.kick(), so nothing waits on the network. Body measurements, favorites, stats
 * and history go straight to the server and either return parsed data classes or write into the
 * cache tables. refreshReferenceData fills the cache tables, and adoptServerActiveSession copies
 * the server's active session into the local tables; refreshAllAsync runs both on the shared scope
 * and then kicks sync. Missing JSON fields are mostly replaced by defaults such as 0, false or a
 * placeholder name.
 */
package eu.lorbedor.fitnessdroid.data

import eu.lorbedor.fitnessdroid.data.local.AppDatabase
import eu.lorbedor.fitnessdroid.data.local.CachedExerciseType
import eu.lorbedor.fitnessdroid.data.local.CachedMuscle
import eu.lorbedor.fitnessdroid.data.local.CachedMuscleGroup
import eu.lorbedor.fitnessdroid.data.local.CachedPb
import eu.lorbedor.fitnessdroid.data.local.CachedStartCard
import eu.lorbedor.fitnessdroid.data.local.LocalExercise
import eu.lorbedor.fitnessdroid.data.local.LocalSession
import eu.lorbedor.fitnessdroid.data.local.LocalSet
import eu.lorbedor.fitnessdroid.data.local.PendingOp
import java.time.Duration
import java.time.LocalDate
import java.time.OffsetDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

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
    /**
     * Passes the sync engine's own status flow through unchanged, so callers can watch sync
     * progress through the repository.
     */
    val syncStatus: StateFlow<SyncStatus> = sync.status

    // ---- enqueue a mutation op ----------------------------------------------
    private suspend fun enqueue(kind: String, targetLocalId: Long) {
        // The op is stored before kick() is called, so it is already queued when the engine is
        // woken; targetLocalId is the local row id of the session, exercise or set passed in by
        // the caller.
        db.opDao().enqueue(PendingOp(
            kind = kind,
            targetLocalId = targetLocalId,
            createdAtEpochMs = System.currentTimeMillis(),
        ))
        sync.kick()
    }

    // ---- session / structure (local-first) ----------------------------------
    suspend fun startFreeSession(name: String? = null): Long {
        // The row is inserted first to get its generated id, and the START_SESSION op then points
        // at that id; name may stay null for an unnamed session.
        val id = db.sessionDao().insertSession(LocalSession(
            name = name,
            startedAtEpochMs = System.currentTimeMillis(),
        ))
        enqueue(OpKind.START_SESSION, id)
        return id
    }

    suspend fun startFromCard(card: CachedStartCard): Long {
        val id = db.sessionDao().insertSession(LocalSession(
            name = card.title,
            startedAtEpochMs = System.currentTimeMillis(),
        ))
        enqueue(OpKind.START_SESSION, id)
        // Expand the card into pending exercises in slot order.
        val ids = card.exerciseTypeIds.split(",").mapNotNull { it.trim().toIntOrNull() }
        // exerciseTypeIds is a comma-separated list in which blank or non-numeric pieces are
        // dropped, so "4, 9,x" yields [4, 9]. These become exercises with order 1 and 2, and each
        // gets its own ADD_EXERCISE op queued after the START_SESSION op.
        ids.forEachIndexed { index, typeId ->
            val exId = db.sessionDao().insertExercise(LocalExercise(
                sessionId = id, exerciseTypeId = typeId, order = index + 1,
            ))
            enqueue(OpKind.ADD_EXERCISE, exId)
        }
        return id
    }

    suspend fun addExercise(sessionId: Long, exerciseTypeId: Int): Long {
        // Appends at the end. With two exercises already in the session, the new one gets order 3.
        val order = db.sessionDao().exerciseCount(sessionId) + 1
        val id = db.sessionDao().insertExercise(LocalExercise(
            sessionId = sessionId, exerciseTypeId = exerciseTypeId, order = order,
        ))
        enqueue(OpKind.ADD_EXERCISE, id)
        // Runs in the background on the shared scope and does not delay the returned id.
        refreshLastPerformance(exerciseTypeId)
        return id
    }

    suspend fun logSet(
        exerciseId: Long, reps: Int?, weight: Double?, distanceMeters: Double?,
        durationSeconds: Int?, rpe: Double?, isWarmup: Boolean,
    ): Long {
        // Set order is per exercise and starts at 1: it is the count of existing sets plus one.
        val order = db.sessionDao().setCount(exerciseId) + 1
        val id = db.sessionDao().insertSet(LocalSet(
            exerciseId = exerciseId, order = order, reps = reps, weight = weight,
            distanceMeters = distanceMeters, durationSeconds = durationSeconds, rpe = rpe,
            isWarmup = isWarmup, loggedAtEpochMs = System.currentTimeMillis(),
        ))
        enqueue(OpKind.ADD_SET, id)
        // The cached last performance for the exercise's type is overwritten with this set's
        // values, nulls included. If the exercise row is not found, nothing is cached, but the set
        // and its op are already stored.
        db.sessionDao().exercise(exerciseId)?.let {
            db.cacheDao().updateLastPerformance(it.exerciseTypeId, weight, reps, durationSeconds, distanceMeters)
        }
        return id
    }
    // --- Set and session edits ---

    /**
     * Correct a set row. If it is already synced we also enqueue a server update.
     */
    suspend fun updateSet(set: LocalSet) {
        // The local row is replaced whether or not a server op follows.
        db.sessionDao().updateSet(set)
        if (set.serverId == null) return // never synced — nothing to tell the server
        enqueue(OpKind.UPDATE_SET, set.id)
    }

    /** Delete a set. Synced sets get a `remove_set` op keyed by their server id. */
    suspend fun deleteSet(setId: Long) {
        // An unknown id returns quietly, with nothing deleted or queued.
        val set = db.sessionDao().set(setId) ?: return
        db.sessionDao().deleteSet(setId)
        // The local row is already gone, so this op carries the set's server id in targetLocalId
        // instead of the local id. A set that never got a server id is only deleted locally.
        set.serverId?.let { serverId ->
            db.opDao().enqueue(PendingOp(kind = OpKind.REMOVE_SET, targetLocalId = serverId.toLong(), createdAtEpochMs = System.currentTimeMillis()))
            sync.kick()
        }
    }


    /**
     * Complete a workout. [durationSecondsOverride] (optional) locks a corrected active-stopwatch
     * duration. [editedStartEpochMs] (optional) is the user's edited start — when supplied it
     * replaces the row's startedAtEpochMs and is stored as editedStartEpochMs.
     */
    suspend fun completeSession(sessionId: Long, durationSecondsOverride: Int? = null, editedStartEpochMs: Long? = null) {
        // A missing session is ignored. When editedStartEpochMs is null, the original start is
        // kept and the edited field is stored as null.
        val s = db.sessionDao().session(sessionId) ?: return
        db.sessionDao().updateSession(
            s.copy(
                status = "completed",
                durationSecondsOverride = durationSecondsOverride,
                startedAtEpochMs = editedStartEpochMs ?: s.startedAtEpochMs,
                editedStartEpochMs = editedStartEpochMs,
            ),
        )
        enqueue(OpKind.COMPLETE_SESSION, targetLocalId = sessionId)
    }

    // --- Profile prefs --- Read from local storage.
    suspend fun bodyWeightKg(): Double? = store.bodyWeightKg()
    suspend fun displayName(): String? = store.displayName()

    // --- Body measurements ---
    suspend fun fetchBodyMeasurements(): List<BodyMeasurement> {
        val query = """query{bodyMeasurements{id date weightKg musclePercent fatPercent waterPercent}}"""
        val data = client.execute(query, token = auth.bearerToken())
        // A missing or null bodyMeasurements array throws. Each entry needs an id, while a missing
        // date becomes an empty string and a missing weight becomes 0.0.
        return data["bodyMeasurements"]!!.jsonArray.map {
            val o = it.jsonObject
            BodyMeasurement(
                id = o["id"]!!.jsonPrimitive.content,
                date = o["date"]?.jsonPrimitive?.contentOrNull ?: "",
                weightKg = o["weightKg"]?.jsonPrimitive?.doubleOrNull ?: 0.0,
                musclePercent = o["musclePercent"]?.jsonPrimitive?.doubleOrNull,
                fatPercent = o["fatPercent"]?.jsonPrimitive?.doubleOrNull,
                waterPercent = o["waterPercent"]?.jsonPrimitive?.doubleOrNull,
            )
        }
    }
    // ---------- body metrics ----------

    /** Records a body measurement with the `addBodyMeasurement` mutation; on a GraphQL error it
     *  falls back to the weight-only `updateBodyWeight` mutation. */
    suspend fun addBodyMeasurement(
        weightKg: Double,
        dateIso: String?,
        musclePercent: Double?,
        fatPercent: Double?,
        waterPercent: Double?,
    ) {
        // Only a GraphQlException triggers the fallback. Any other failure, or a failure of the
        // fallback itself, propagates and skips the local weight save below.
        try {
            val input = buildJsonObject {
                put("input", buildJsonObject {
                    put("weightKg", weightKg)
                    // Optional fields are left out of the input object entirely rather than sent
                    // as JSON null.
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
            // The fallback sends only the weight, so the date and percentages are dropped.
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
        // There is no fallback mutation here, and the locally stored body weight is not touched.
        // Null optional fields are omitted from the input.
        val input = buildJsonObject {
            put("input", buildJsonObject {
                put("id", id)
                put("weightKg", weightKg)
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
        // Any error from execute propagates to the caller.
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
        // Each step is wrapped in its own runCatching, so a failed reference refresh still lets
        // session adoption run, and the kick happens even if both fail. Errors are discarded
        // without being reported.
        scope.launch {
            runCatching { refreshReferenceData() }
            runCatching { adoptServerActiveSession() }
            sync.kick()
        }
    }

    /** Muskelgrupper, muskler, PB:er, profil, övningskatalog och startkort → cache.
     *  De flesta sektioner fångar sina egna fel så att en trasig del inte
     *  stoppar resten; övningskatalogen gör det inte. */
    suspend fun refreshReferenceData() {
        // One bearer token is fetched up front and reused for every query in this refresh.
        val token = auth.bearerToken()
        runCatching {
            // The first query asks for iconKey. If the server answers with a GraphQL error, the
            // query is retried without it, and iconKey then ends up null.
            val data = try {
                client.execute("query{muscleGroups{id name iconKey}}", token = token)
            } catch (e: GraphQlException) {
                client.execute("query{muscleGroups{id name}}", token = token)
            }
            db.cacheDao().upsertMuscleGroups(data["muscleGroups"]!!.jsonArray.map { el ->
                val m = el.jsonObject
                // id and name are required; a missing one throws and the runCatching skips the
                // whole muscle-group update.
                CachedMuscleGroup(m["id"]!!.jsonPrimitive.int, m["name"]!!.jsonPrimitive.content, m["iconKey"]?.jsonPrimitive?.contentOrNull)
            })
        }
        runCatching {
            val data = client.execute("query{muscles{id name muscleGroupId}}", token = token)
            db.cacheDao().upsertMuscles(data["muscles"]!!.jsonArray.map { el ->
                val m = el.jsonObject
                // muscleGroupId is optional and is stored as null when missing or not an integer.
                CachedMuscle(m["id"]!!.jsonPrimitive.int, m["name"]!!.jsonPrimitive.content, m["muscleGroupId"]?.jsonPrimitive?.intOrNull)
            })
        }
        // PB:er; poster utan reps eller vikt hoppas över
        runCatching {
            val data = client.execute("query{personalBests{exerciseTypeId repRecords{reps weight}}}", token = token)
            // Each exercise's rep records are flattened into one row per type and rep count.
            val rows = data["personalBests"]!!.jsonArray.flatMap { el ->
                val pb = el.jsonObject
                val exTypeId = pb["exerciseTypeId"]!!.jsonPrimitive.int
                pb["repRecords"]!!.jsonArray.mapNotNull { r ->
                    val rec = r.jsonObject
                    val reps = rec["reps"]?.jsonPrimitive?.intOrNull ?: return@mapNotNull null
                    val weight = rec["weight"]?.jsonPrimitive?.doubleOrNull ?: return@mapNotNull null
                    // The key joins the type id and reps, so type 12 at 5 reps becomes "12-5".
                    CachedPb("$exTypeId-$reps", exTypeId, reps, weight)
                }
            }
            // Clearing only happens after the whole response has parsed, so a failed query leaves
            // the old PBs in place. A successful empty response empties the table.
            db.cacheDao().clearPersonalBests(); db.cacheDao().upsertPersonalBests(rows)
        }
        // Profil: kroppsvikt + visningsnamn
        runCatching {
            val data = client.execute("query{myProfile{bodyWeightKg displayName}}", token = token)
            val profile = data["myProfile"]?.jsonObject
            // When myProfile is missing, null is passed for both the weight and the display name.
            store.saveBodyWeight(profile?.get("bodyWeightKg")?.jsonPrimitive?.doubleOrNull)
            store.saveDisplayName(profile?.get("displayName")?.jsonPrimitive?.contentOrNull)
        }
        // Favoritövningar
        val favoriteIds = runCatching {
            // Favorites are read before the catalog because each type's isFavorite is looked up in
            // this set. On failure the set is empty, so every type is stored as not favorite.
            val data = client.execute("query{favoriteExercises{id}}", token = token)
            data["favoriteExercises"]!!.jsonArray.map { it.jsonObject["id"]!!.jsonPrimitive.int }.toSet()
        }.getOrDefault(emptySet())
        // Vid GraphQL-fel hämtas katalogen igen utan defaultRestSeconds.
        val exerciseFields = "id name description metValue tracksWeight tracksReps tracksDistance tracksDuration isBodyweight"
        // This step is not wrapped in runCatching. If both catalog queries fail, or parsing
        // throws, the exception leaves this method and the start cards below are not refreshed.
        val exercises = try {
            client.execute("query{exerciseTypes{" + exerciseFields + " defaultRestSeconds exerciseTypeMuscles{muscle{id}}}}", token = token)
        } catch (e: GraphQlException) {
            // The retry omits defaultRestSeconds, so every type is then stored with a null rest
            // time.
            client.execute("query{exerciseTypes{" + exerciseFields + " exerciseTypeMuscles{muscle{id}}}}", token = token)
        }
        val types = exercises["exerciseTypes"]!!.jsonArray.map { el ->
            val et = el.jsonObject
            // Missing fields get defaults: metValue 5.0 and false for each flag. muscleIds is a
            // comma-joined string such as "3,7", or empty when the type has no muscles.
            CachedExerciseType(
                id = et["id"]!!.jsonPrimitive.int,
                name = et["name"]!!.jsonPrimitive.content,
                description = et["description"]?.jsonPrimitive?.contentOrNull,
                metValue = et["metValue"]?.jsonPrimitive?.doubleOrNull ?: 5.0,
                tracksWeight = et["tracksWeight"]?.jsonPrimitive?.booleanOrNull ?: false,
                tracksReps = et["tracksReps"]?.jsonPrimitive?.booleanOrNull ?: false,
                tracksDistance = et["tracksDistance"]?.jsonPrimitive?.booleanOrNull ?: false,
                tracksDuration = et["tracksDuration"]?.jsonPrimitive?.booleanOrNull ?: false,
                isBodyweight = et["isBodyweight"]?.jsonPrimitive?.booleanOrNull ?: false,
                muscleIds = et["exerciseTypeMuscles"]?.jsonArray
                    ?.mapNotNull { it.jsonObject["muscle"]?.jsonObject?.get("id")?.jsonPrimitive?.intOrNull }
                    ?.joinToString(",") ?: "",
                isFavorite = favoriteIds.contains(et["id"]!!.jsonPrimitive.int),
                defaultRestSeconds = et["defaultRestSeconds"]?.jsonPrimitive?.intOrNull,
            )
        }
        db.cacheDao().replaceExerciseTypes(types)
        // Startkort: mallar + favoritpass
        val cards = mutableListOf<CachedStartCard>()
        runCatching {
            val data = client.execute("query{workoutTemplates{id name exercises{order exerciseType{id}}}}", token = token)
            // Template cards list exercise ids sorted by each entry's order, with missing orders
            // sorting first. The id is prefixed "template-", and the template's position in the
            // response is the last argument.
            data["workoutTemplates"]!!.jsonArray.forEachIndexed { idx, el ->
                val t = el.jsonObject
                val ids = t["exercises"]!!.jsonArray.sortedBy { it.jsonObject["order"]?.jsonPrimitive?.intOrNull }
                    .mapNotNull { it.jsonObject["exerciseType"]?.jsonObject?.get("id")?.jsonPrimitive?.intOrNull }
                // The subtitle counts only the exercise ids that parsed, so an entry with no
                // exercise type is not counted.
                cards += CachedStartCard("template-${t["id"]!!.jsonPrimitive.int}", t["name"]!!.jsonPrimitive.content, "Mall · ${ids.size} övningar", ids.joinToString(","), t["id"]!!.jsonPrimitive.int, idx)
            }
        }
        runCatching {
            val data = client.execute("query{favoriteGymSessions{id name gymSessionExercises{order exerciseType{id}}}}", token = token)
            // Favorite-session cards use the prefix "favsession-", have no template id, and get
            // 100 plus their position, so the second favorite session gets 101.
            data["favoriteGymSessions"]!!.jsonArray.forEachIndexed { idx, el ->
                val s = el.jsonObject
                val ids = s["gymSessionExercises"]!!.jsonArray.sortedBy { it.jsonObject["order"]?.jsonPrimitive?.intOrNull }
                    .mapNotNull { it.jsonObject["exerciseType"]?.jsonObject?.get("id")?.jsonPrimitive?.intOrNull }
                cards += CachedStartCard("favsession-${s["id"]!!.jsonPrimitive.int}", s["name"]?.jsonPrimitive?.contentOrNull ?: "Favoritpass", "Favorit · ${ids.size} övningar", ids.joinToString(","), null, 100 + idx)
            }
        }
        // Cards are cleared and rewritten together. If both card queries failed, the list is empty
        // and the cache ends up with no start cards.
        db.cacheDao().clearStartCards(); db.cacheDao().upsertStartCards(cards)
    }

    /** If the server has an active session but the device has none, adopt it locally. */
    suspend fun adoptServerActiveSession() {
        // If a session is already active locally, the server is not queried at all.
        if (db.sessionDao().activeSessionIdNow() != null) return
        val token = auth.bearerToken()
        val data = client.execute(
            "query{activeGymSession{id name notes startTime gymSessionExercises{id order notes exerciseType{id} sets{id order reps weight distanceMeters durationSeconds rpe isWarmup isCompleted}}}}",
            token = token,
        )
        // An absent key and an explicit JSON null both mean the server has no active session.
        val element = data["activeGymSession"] ?: return
        if (element is JsonNull) return
        val node = element.jsonObject
        // The adopted session keeps the server id, but its start time is the device's current
        // time.
        val sessionId = db.sessionDao().insertSession(
            LocalSession(
                serverId = node["id"]!!.jsonPrimitive.int,
                name = node["name"]?.jsonPrimitive?.contentOrNull,
                notes = node["notes"]?.jsonPrimitive?.contentOrNull,
                startedAtEpochMs = System.currentTimeMillis(),
            )
        )
        // The session row stays even when no exercises come back. Nothing inserted here is
        // enqueued; each row carries its serverId.
        val exercises = node["gymSessionExercises"]?.jsonArray ?: return
        for (exerciseElement in exercises) {
            val ge = exerciseElement.jsonObject
            // The exercise type id is required and throws when missing, while a missing order
            // becomes 0.
            val exerciseRowId = db.sessionDao().insertExercise(
                LocalExercise(
                    sessionId = sessionId,
                    serverId = ge["id"]!!.jsonPrimitive.int,
                    exerciseTypeId = ge["exerciseType"]!!.jsonObject["id"]!!.jsonPrimitive.int,
                    order = ge["order"]?.jsonPrimitive?.intOrNull ?: 0,
                    notes = ge["notes"]?.jsonPrimitive?.contentOrNull,
                )
            )
            // An exercise without a sets array is kept with no sets.
            val sets = ge["sets"]?.jsonArray ?: continue
            for (setElement in sets) {
                val s = setElement.jsonObject
                // A missing isCompleted defaults to true and a missing isWarmup to false;
                // loggedAtEpochMs is the device's current time.
                db.sessionDao().insertSet(
                    LocalSet(
                        exerciseId = exerciseRowId,
                        serverId = s["id"]!!.jsonPrimitive.int,
                        order = s["order"]?.jsonPrimitive?.intOrNull ?: 0,
                        reps = s["reps"]?.jsonPrimitive?.intOrNull,
                        weight = s["weight"]?.jsonPrimitive?.doubleOrNull,
                        distanceMeters = s["distanceMeters"]?.jsonPrimitive?.doubleOrNull,
                        durationSeconds = s["durationSeconds"]?.jsonPrimitive?.intOrNull,
                        rpe = s["rpe"]?.jsonPrimitive?.doubleOrNull,
                        isWarmup = s["isWarmup"]?.jsonPrimitive?.booleanOrNull ?: false,
                        isCompleted = s["isCompleted"]?.jsonPrimitive?.booleanOrNull ?: true,
                        loggedAtEpochMs = System.currentTimeMillis(),
                    )
                )
            }
        }
    }
    // ---- Favorites ----

    /** Set favorite locally and fire-and-forget to server. Errors from the server call are ignored. */
    fun toggleFavoriteExercise(exerciseTypeId: Int, favorite: Boolean) {
        scope.launch {
            // The local flag is written before the server call and is not rolled back if that call
            // fails.
            db.cacheDao().setExerciseFavorite(exerciseTypeId, favorite)
            runCatching {
                // The mutation is chosen by the flag: add when favorite is true, remove otherwise.
                val query = if (favorite)
                    "mutation(\$id:Int!){addFavoriteExercise(exerciseTypeId:\$id){id}}"
                else
                    "mutation(\$id:Int!){removeFavoriteExercise(exerciseTypeId:\$id)}"
                client.execute(query, buildJsonObject { put("id", exerciseTypeId) }, auth.bearerToken())
            }
        }
    }

    // ---- Last performance ----

    /** Fetch and store last performance in background. Silently ignores errors. */
    private fun refreshLastPerformance(exerciseTypeId: Int) {
        scope.launch {
            runCatching {
                val data = client.execute(
                    query = "query(\$id:Int!){lastExercisePerformance(exerciseTypeId:\$id){sets{reps weight distanceMeters durationSeconds}}}",
                    variables = buildJsonObject { put("id", exerciseTypeId) },
                    token = auth.bearerToken(),
                )
                // Only the last set in the returned list is cached. A null result, a missing sets
                // array or an empty list leaves the cache untouched.
                val result = data["lastExercisePerformance"]?.takeIf { it !is JsonNull } ?: return@launch
                val sets = result.jsonObject["sets"]?.jsonArray ?: return@launch
                val last = sets.lastOrNull()?.jsonObject ?: return@launch
                db.cacheDao().updateLastPerformance(
                    id = exerciseTypeId,
                    weight = last["weight"]?.jsonPrimitive?.doubleOrNull,
                    reps = last["reps"]?.jsonPrimitive?.intOrNull,
                    duration = last["durationSeconds"]?.jsonPrimitive?.intOrNull,
                    distance = last["distanceMeters"]?.jsonPrimitive?.doubleOrNull,
                )
            }
        }
    }
    /**
     * Laddar ett pass detaljer: metadata (namn, datum, längd, kalorier, anteckning)
     * och alla övningar med sina set.
     */
    suspend fun fetchSessionDetail(id: Int): SessionDetail {
        val query = "query(${'$'}id:Int!){gymSession(id:${'$'}id){id name notes date startTime endTime durationSecondsOverride estimatedCalories gymSessionExercises{order exerciseType{name} sets{order reps weight distanceMeters durationSeconds rpe isWarmup}}}}"
        val vars = buildJsonObject {
            put("id", id)
        }
        val root = client.execute(query, vars, auth.bearerToken())
        // A missing or null gymSession throws, so an unknown id ends in an exception rather than
        // an empty detail.
        val session = root["gymSession"]!!.jsonObject

        val sessionId = session["id"]!!.jsonPrimitive.int
        val name = session["name"]?.jsonPrimitive?.contentOrNull ?: "Pass"
        // date is used when present, otherwise startTime, otherwise an empty string.
        val date = session["date"]?.jsonPrimitive?.contentOrNull
            ?: session["startTime"]?.jsonPrimitive?.contentOrNull
            ?: ""
        val notes = session["notes"]?.jsonPrimitive?.contentOrNull
        val estimatedCalories = session["estimatedCalories"]?.jsonPrimitive?.doubleOrNull
        val durationMinutes = durationMinutes(
            override = session["durationSecondsOverride"]?.jsonPrimitive?.intOrNull,
            start = session["startTime"]?.jsonPrimitive?.contentOrNull,
            end = session["endTime"]?.jsonPrimitive?.contentOrNull,
        )

        // Exercises are sorted by order, and those with no order sort before numbered ones. Sets
        // are sorted the same way, but a set without an order counts as 0 through parseHistorySet.
        val exercises = session["gymSessionExercises"]!!.jsonArray
            .sortedBy { it.jsonObject["order"]?.jsonPrimitive?.intOrNull }
            .map { element ->
                val ex = element.jsonObject
                // A missing exercise type name shows as "Övning", and a missing sets array throws.
                val exName = ex["exerciseType"]?.jsonObject?.get("name")?.jsonPrimitive?.contentOrNull ?: "Övning"
                val sets = ex["sets"]!!.jsonArray
                    .map { parseHistorySet(it) }
                    .sortedBy { it.order }
                SessionDetailExercise(exName, sets)
            }
        return SessionDetail(
            id = sessionId, name = name, date = date, notes = notes,
            calories = estimatedCalories, durationMinutes = durationMinutes,
            exercises = exercises,
        )
    }

    /**
     * Laddar en övnings historik ur de senaste (limit) klara passen, nyast först,
     * samt de tio tyngsta arbetsseten under de senaste 3 månaderna.
     */
    suspend fun fetchExerciseHistory(exerciseTypeId: Int, limit: Int = 40): ExerciseHistory {
        val query = "query(${'$'}s:String,${'$'}l:Int){gymSessions(status:${'$'}s,limit:${'$'}l){name date startTime gymSessionExercises{exerciseType{id} sets{order reps weight distanceMeters durationSeconds rpe isWarmup}}}}"
        val vars = buildJsonObject {
            put("s", "completed")
            put("l", limit)
        }
        val root = client.execute(query, vars, auth.bearerToken())

        // Every completed session is scanned, keeping only exercises of the requested type. If
        // that type appears twice in one session, its sets are merged and sorted by order.
        // Sessions with no matching sets are dropped.
        val entries = root["gymSessions"]!!.jsonArray.mapNotNull { element ->
            val session = element.jsonObject
            val matching = session["gymSessionExercises"]!!.jsonArray.filter { ex ->
                ex.jsonObject["exerciseType"]?.jsonObject?.get("id")?.jsonPrimitive?.intOrNull == exerciseTypeId
            }
            val sets = matching
                .flatMap { it.jsonObject["sets"]!!.jsonArray }
                .map { parseHistorySet(it) }
                .sortedBy { it.order }
            if (sets.isEmpty()) null else {
                val date = session["date"]?.jsonPrimitive?.contentOrNull
                    ?: session["startTime"]?.jsonPrimitive?.contentOrNull
                    ?: ""
                // The date keeps its first 10 characters, the yyyy-MM-dd part of an ISO timestamp,
                // so plain string sorting orders entries by day.
                ExerciseHistoryEntry(
                    date = date.take(10),
                    sessionName = session["name"]?.jsonPrimitive?.contentOrNull ?: "Pass",
                    sets = sets,
                )
            }
        }.sortedByDescending { it.date }

        // LocalDate.toString gives yyyy-MM-dd, so comparing the strings matches comparing the
        // days. Entries with an empty date sort below the cutoff and are left out.
        val threeMonthsAgo = LocalDate.now().minusMonths(3).toString()
        // Only working sets with a weight count. Ties on weight go to more reps, and null reps
        // sort last among equal weights. For example, 100×3, 100×5 and 90×8 come out as 100×5,
        // 100×3, 90×8, and the list is capped at ten.
        val topLifts = entries
            .filter { it.date >= threeMonthsAgo }
            .flatMap { entry ->
                entry.sets.filter { !it.isWarmup && it.weight != null }
                    .map { TopLift(date = entry.date, weight = it.weight!!, reps = it.reps) }
            }
            .sortedWith(compareByDescending<TopLift> { it.weight }.thenByDescending { it.reps })
            .take(10)

        return ExerciseHistory(entries, topLifts)
    }
    // Missing order falls back to 0 and a missing warm-up flag to false; the other fields stay null.
    private fun parseHistorySet(element: JsonElement): HistorySet {
        val obj = element.jsonObject
        return HistorySet(
            order = obj["order"]?.jsonPrimitive?.intOrNull ?: 0,
            weight = obj["weight"]?.jsonPrimitive?.doubleOrNull,
            reps = obj["reps"]?.jsonPrimitive?.intOrNull,
            distanceMeters = obj["distanceMeters"]?.jsonPrimitive?.doubleOrNull,
            durationSeconds = obj["durationSeconds"]?.jsonPrimitive?.intOrNull,
            rpe = obj["rpe"]?.jsonPrimitive?.doubleOrNull,
            isWarmup = obj["isWarmup"]?.jsonPrimitive?.booleanOrNull ?: false
        )
    }
    @Throws(GraphQlException::class)
    suspend fun fetchStats(period: String, referenceDate: String? = null): StatsBundle {
        // Only the summary query is required, and a failure there propagates. The muscle-group and
        // PB queries fall back to empty results instead.
        val token = auth.bearerToken()
        val res = client.execute(
            """query(${"$"}p:String!,${"$"}d:String){gymSessionSummary(period:${"$"}p,referenceDate:${"$"}d){sessionCount totalDurationMinutes avgDurationMinutes totalCalories totalVolumeKg totalSets totalReps sessionsPerWeek currentStreakWeeks previous{sessionCount totalDurationMinutes totalCalories totalVolumeKg totalSets} trend{label totalVolumeKg sessionCount} highlights{heaviestLift{exerciseName weight reps date} newPrCount}}}""",
            buildJsonObject {
                put("p", period)
                if (referenceDate != null) put("d", referenceDate)
            },
            token,
        )
        val s = res["gymSessionSummary"]!!.jsonObject
        // previous, highlights and heaviestLift may each be absent or JSON null, and both cases
        // become Kotlin null here.
        val prev = s["previous"]?.takeIf { it !is JsonNull }?.jsonObject
        val hi = s["highlights"]?.takeIf { it !is JsonNull }?.jsonObject
        val heaviest = hi?.get("heaviestLift")?.takeIf { it !is JsonNull }?.jsonObject

        val mg = runCatching {
            val wr = client.execute(
                """query(${"$"}p:String!,${"$"}d:String){workoutStats(period:${"$"}p,referenceDate:${"$"}d){muscleGroupStats{muscleGroupName totalVolume}}}""",
                buildJsonObject {
                    put("p", period)
                    if (referenceDate != null) put("d", referenceDate)
                },
                token,
            )
            // A group with a missing name is keyed "?", and when two entries share a name,
            // associate keeps the later one.
            wr["workoutStats"]!!.jsonObject["muscleGroupStats"]!!.jsonArray.associate {
                val o = it.jsonObject
                (o["muscleGroupName"]?.jsonPrimitive?.contentOrNull ?: "?") to
                    (o["totalVolume"]?.jsonPrimitive?.doubleOrNull ?: 0.0)
            }
        }.getOrDefault(emptyMap())

        val pbs = runCatching {
            val r = client.execute(
                """query{personalBests{exerciseTypeName repRecords{reps weight date}}}""",
                token = token,
            )
            // Entries are sorted by exercise name and their records by reps ascending. Record
            // dates are cut to 10 characters, or "" when missing.
            r["personalBests"]!!.jsonArray.map {
                val o = it.jsonObject
                PbEntry(
                    exerciseName = o["exerciseTypeName"]?.jsonPrimitive?.contentOrNull ?: "Övning",
                    records = o["repRecords"]!!.jsonArray.mapNotNull { rr ->
                        val ro = rr.jsonObject
                        // Records without reps or weight are skipped
                        PbRecord(
                            reps = ro["reps"]?.jsonPrimitive?.intOrNull ?: return@mapNotNull null,
                            weight = ro["weight"]?.jsonPrimitive?.doubleOrNull ?: return@mapNotNull null,
                            date = ro["date"]?.jsonPrimitive?.contentOrNull?.take(10) ?: "",
                        )
                    }.sortedBy { it.reps },
                )
            }.sortedBy { it.exerciseName }
        }.getOrDefault(emptyList())

        // A missing KPI reads as 0.0. Counts are later truncated by toInt, so 3.9 would become 3.
        fun kpi(o: JsonObject, key: String): Double = o[key]?.jsonPrimitive?.doubleOrNull ?: 0.0

        // Null when there is no previous period or the value is missing
        fun prevKpi(o: JsonObject?, key: String): Double? = o?.get(key)?.jsonPrimitive?.doubleOrNull

        // trend is empty when the key is missing. heaviestLift is formatted like "Squat: 100.0 kg
        // × 5", with 0.0 and 0 for missing numbers, and it is null when there is no heaviest lift.
        return StatsBundle(
            sessionCount = kpi(s, "sessionCount").toInt(),
            prevSessionCount = prevKpi(prev, "sessionCount")?.toInt(),
            durationMinutes = kpi(s, "totalDurationMinutes").toInt(),
            prevDurationMinutes = prevKpi(prev, "totalDurationMinutes")?.toInt(),
            calories = kpi(s, "totalCalories"),
            prevCalories = prevKpi(prev, "totalCalories"),
            tonnageKg = kpi(s, "totalVolumeKg"),
            prevTonnageKg = prevKpi(prev, "totalVolumeKg"),
            totalSets = kpi(s, "totalSets").toInt(),
            totalReps = kpi(s, "totalReps").toInt(),
            sessionsPerWeek = kpi(s, "sessionsPerWeek"),
            currentStreakWeeks = kpi(s, "currentStreakWeeks").toInt(),
            trend = s["trend"]?.jsonArray?.map {
                val o = it.jsonObject
                TrendBucket(
                    label = o["label"]?.jsonPrimitive?.contentOrNull ?: "",
                    volumeKg = o["totalVolumeKg"]?.jsonPrimitive?.doubleOrNull ?: 0.0,
                    sessionCount = o["sessionCount"]?.jsonPrimitive?.intOrNull ?: 0,
                )
            }.orEmpty(),
            heaviestLift = heaviest?.let {
                "${it["exerciseName"]?.jsonPrimitive?.contentOrNull}: ${it["weight"]?.jsonPrimitive?.doubleOrNull ?: 0.0} kg × ${it["reps"]?.jsonPrimitive?.intOrNull ?: 0}"
            },
            newPrCount = hi?.get("newPrCount")?.jsonPrimitive?.intOrNull ?: 0,
            muscleGroupVolumes = mg,
            personalBests = pbs,
        )
    }
    /**
     * Beräknade stats för passet från servern. MET-värdet per övning hämtas ur
     * den lokala cachen när övningstypen är känd.
     */
    suspend fun fetchSessionStats(id: Int): SessionStats {
        // A missing or null gymSessionStats throws. The count and volume totals default to 0,
        // while duration and calories stay null.
        val data = client.execute(
            """query(${'$'}id:Int!){gymSessionStats(id:${'$'}id){durationMinutes estimatedCalories totalSets totalReps totalVolumeKg exerciseBreakdown{exerciseTypeId exerciseName allocatedSeconds estimatedCalories totalSets totalReps maxWeight volumeKg}}}""",
            buildJsonObject { put("id", id) },
            token = auth.bearerToken(),
        )["gymSessionStats"]!!.jsonObject
        return SessionStats(
            durationMinutes = data["durationMinutes"]?.jsonPrimitive?.intOrNull,
            estimatedCalories = data["estimatedCalories"]?.jsonPrimitive?.doubleOrNull,
            totalSets = data["totalSets"]?.jsonPrimitive?.intOrNull ?: 0,
            totalReps = data["totalReps"]?.jsonPrimitive?.intOrNull ?: 0,
            totalVolumeKg = data["totalVolumeKg"]?.jsonPrimitive?.doubleOrNull ?: 0.0,
            breakdown = data["exerciseBreakdown"]?.jsonArray?.map { e ->
                val o = e.jsonObject
                // metValue is looked up in the local exercise-type cache. It is null when the id
                // is missing or the type isn't cached.
                val exId = o["exerciseTypeId"]?.jsonPrimitive?.intOrNull
                ExerciseStats(
                    exerciseTypeId = exId,
                    name = o["exerciseName"]?.jsonPrimitive?.contentOrNull ?: "Övning",
                    allocatedSeconds = o["allocatedSeconds"]?.jsonPrimitive?.intOrNull,
                    estimatedCalories = o["estimatedCalories"]?.jsonPrimitive?.doubleOrNull,
                    metValue = exId?.let { db.cacheDao().exerciseType(it)?.metValue },
                )
            } ?: emptyList(),
        )
    }

    /** Genomförda pass (en query; volymen räknas lokalt ur seten). */
    suspend fun fetchHistory(limit: Int = 30): List<HistoryItem> {
        val data = client.execute(
            """query(${'$'}s:String,${'$'}l:Int){gymSessions(status:${'$'}s,limit:${'$'}l){id name date startTime endTime durationSecondsOverride estimatedCalories gymSessionExercises{id sets{id weight reps}}}}""",
            buildJsonObject {
                put("s", "completed")
                put("l", limit)
            },
            token = auth.bearerToken(),
        )["gymSessions"]!!.jsonArray

        // Each session costs no extra request, because exercise and set counts come from the
        // nested arrays in this one response.
        return data.map { el ->
            val s = el.jsonObject
            val exercises = s["gymSessionExercises"]!!.jsonArray
            val sets = exercises.flatMap { it.jsonObject["sets"]!!.jsonArray }
            // Volume is the sum of weight × reps, with missing values counting as 0. Sets of 60 kg
            // × 10 and 80 kg × 5 give 1000.0.
            val volume = sets.sumOf { set ->
                val o = set.jsonObject
                val weight = o["weight"]?.jsonPrimitive?.doubleOrNull ?: 0.0
                val reps = o["reps"]?.jsonPrimitive?.intOrNull ?: 0
                weight * reps
            }
            // Unlike exercise history, the date is kept whole rather than cut to 10 characters.
            val dateIso = s["date"]?.jsonPrimitive?.contentOrNull
                ?: s["startTime"]?.jsonPrimitive?.contentOrNull
                ?: ""
            HistoryItem(
                id = s["id"]!!.jsonPrimitive.int,
                name = s["name"]?.jsonPrimitive?.contentOrNull ?: "Pass",
                date = dateIso,
                exerciseCount = exercises.size, setCount = sets.size, volumeKg = volume,
                calories = s["estimatedCalories"]?.jsonPrimitive?.doubleOrNull,
                durationMinutes = durationMinutes(
                    s["durationSecondsOverride"]?.jsonPrimitive?.intOrNull,
                    s["startTime"]?.jsonPrimitive?.contentOrNull,
                    s["endTime"]?.jsonPrimitive?.contentOrNull,
                ),
            )
        }
    }

    /**
     * Tiden i minuter: explicit override vinner, annars beräknad endTime−startTime,
     * annars null (saknade, ogiltiga eller negativa tider).
     */
    private fun durationMinutes(override: Int?, start: String?, end: String?): Int? {
        // Integer division truncates, so an override of 3599 seconds gives 59 minutes.
        if (override != null) return override / 60
        val s = start ?: return null
        val e = end ?: return null
        // Unparseable timestamps make parse throw, and runCatching turns that into null. A start
        // of 10:00 and an end of 11:30 with the same offset give 90, and an end before the start
        // gives null.
        return runCatching {
            val mins = Duration.between(
                OffsetDateTime.parse(s),
                OffsetDateTime.parse(e),
            ).toMinutes().toInt()
            if (mins >= 0) mins else null
        }.getOrNull()
    }
}
