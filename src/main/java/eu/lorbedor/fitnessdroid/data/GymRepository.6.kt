package eu.lorbedor.fitnessdroid.data

import eu.lorbedor.fitnessdroid.data.local.AppDatabase
import eu.lorbedor.fitnessdroid.data.local.LocalExercise
import eu.lorbedor.fitnessdroid.data.local.LocalSession
import eu.lorbedor.fitnessdroid.data.local.LocalSet
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Reads gym sessions from the GraphQL server and stores them in the local database.
 */
class GymRepository(
    private val db: AppDatabase,
    private val client: GraphQlClient,
    private val auth: AuthRepository,
) {
    /** If the server has an active session but the device has none, adopt it locally. */
    suspend fun adoptServerActiveSession() {
        // A local active session always wins, so the server's session is never adopted on top of
        // it. This also keeps a repeated call from inserting a second copy.
        if (db.sessionDao().activeSessionIdNow() != null) return
        val token = auth.bearerToken()
        val data = client.execute(
            "query{activeGymSession{id name notes startTime gymSessionExercises{id order notes exerciseType{id} sets{id order reps weight distanceMeters durationSeconds rpe isWarmup isCompleted}}}}",
            token = token,
        )
        // A missing key and an explicit JSON null both mean the server has no active session.
        val element = data["activeGymSession"] ?: return
        if (element is JsonNull) return
        val node = element.jsonObject
        // Rows are inserted one at a time, so a missing required id further down throws after the
        // session and earlier rows are already stored.
        val sessionId = db.sessionDao().insertSession(
            LocalSession(
                serverId = node["id"]!!.jsonPrimitive.int,
                name = node["name"]?.jsonPrimitive?.contentOrNull(),
                notes = node["notes"]?.jsonPrimitive?.contentOrNull(),
                startTime = System.currentTimeMillis(),
            )
        )
        val exercises = node["gymSessionExercises"]?.jsonArray ?: return
        for (exerciseElement in exercises) {
            val ge = exerciseElement.jsonObject
            // The returned local row id is the parent key for this exercise's sets.
            val exerciseRowId = db.sessionDao().insertExercise(
                LocalExercise(
                    sessionLocalId = sessionId,
                    serverId = ge["id"]!!.jsonPrimitive.int,
                    exerciseTypeId = ge["exerciseType"]!!.jsonObject["id"]!!.jsonPrimitive.int,
                    order = ge["order"]?.jsonPrimitive?.intOrNull ?: 0,
                    notes = ge["notes"]?.jsonPrimitive?.contentOrNull(),
                )
            )
            // An exercise without a sets array is still kept, just with no sets.
            val sets = ge["sets"]?.jsonArray ?: continue
            for (setElement in sets) {
                val s = setElement.jsonObject
                // Missing flags default to not a warmup and completed. A missing order becomes 0.
                db.sessionDao().insertSet(
                    LocalSet(
                        exerciseLocalId = exerciseRowId,
                        serverId = s["id"]!!.jsonPrimitive.int,
                        order = s["order"]?.jsonPrimitive?.intOrNull ?: 0,
                        reps = s["reps"]?.jsonPrimitive?.intOrNull,
                        weight = s["weight"]?.jsonPrimitive?.doubleOrNull,
                        distanceMeters = s["distanceMeters"]?.jsonPrimitive?.doubleOrNull,
                        durationSeconds = s["durationSeconds"]?.jsonPrimitive?.intOrNull,
                        rpe = s["rpe"]?.jsonPrimitive?.doubleOrNull,
                        isWarmup = s["isWarmup"]?.jsonPrimitive?.booleanOrNull ?: false,
                        isCompleted = s["isCompleted"]?.jsonPrimitive?.booleanOrNull ?: true,
                        rowVersion = System.currentTimeMillis(),
                    )
                )
            }
        }
    }
}
