package eu.lorbedor.fitnessdroid.data

import eu.lorbedor.fitnessdroid.data.local.AppDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class GymRepository(
    private val db: AppDatabase,
    private val client: GraphQlClient,
    private val auth: AuthRepository,
    private val scope: CoroutineScope,
) {

    // ---- Favorites ----

    /** Set favorite locally and fire-and-forget to server. Errors from the server call are ignored. */
    fun toggleFavoriteExercise(exerciseTypeId: Int, favorite: Boolean) {
        scope.launch {
            // The local write comes before the network call and is never rolled back, so a failed
            // server call leaves the device and server out of sync.
            db.cacheDao().setExerciseFavorite(exerciseTypeId, favorite)
            runCatching {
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
                // A JSON null here means there is no previous performance, so the cached values
                // are left as they are rather than cleared.
                val result = data["lastExercisePerformance"]?.takeIf { it !is JsonNull } ?: return@launch
                val sets = result.jsonObject["sets"]?.jsonArray ?: return@launch
                // Only the last set is stored. An empty sets array also returns early and leaves
                // the cache unchanged.
                val last = sets.lastOrNull()?.jsonObject ?: return@launch
                // Missing or non-numeric fields are stored as null. A field that is an object or
                // array makes jsonPrimitive throw, which runCatching swallows.
                db.cacheDao().updateLastPerformance(
                    exerciseTypeId = exerciseTypeId,
                    weight = last["weight"]?.jsonPrimitive?.doubleOrNull,
                    reps = last["reps"]?.jsonPrimitive?.intOrNull,
                    durationSeconds = last["durationSeconds"]?.jsonPrimitive?.intOrNull,
                    distanceMeters = last["distanceMeters"]?.jsonPrimitive?.doubleOrNull,
                )
            }
        }
    }
}
