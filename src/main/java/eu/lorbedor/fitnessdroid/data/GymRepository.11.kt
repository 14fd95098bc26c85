package eu.lorbedor.fitnessdroid.data

import eu.lorbedor.fitnessdroid.data.local.AppDatabase
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.time.Duration
import java.time.OffsetDateTime

class GymRepository(
    private val db: AppDatabase,
    private val client: GraphQlClient,
    private val auth: AuthRepository,
) {
    /**
     * Beräknade stats för passet från servern. MET-värdet per övning hämtas ur
     * den lokala cachen när övningstypen är känd.
     */
    suspend fun fetchSessionStats(id: Int): SessionStats {
        val data = client.execute(
            """query(${'$'}id:Int!){gymSessionStats(id:${'$'}id){durationMinutes estimatedCalories totalSets totalReps totalVolumeKg exerciseBreakdown{exerciseTypeId exerciseName allocatedSeconds estimatedCalories totalSets totalReps maxWeight volumeKg}}}""",
            buildJsonObject { put("id", id) },
            bearerToken = auth.bearerToken(),
        )["gymSessionStats"]!!.jsonObject
        // Missing totals become 0, while duration and calories stay null so they can be told apart
        // from zero.
        return SessionStats(
            durationMinutes = data["durationMinutes"]?.jsonPrimitive?.intOrNull,
            estimatedCalories = data["estimatedCalories"]?.jsonPrimitive?.doubleOrNull,
            totalSets = data["totalSets"]?.jsonPrimitive?.intOrNull ?: 0,
            totalReps = data["totalReps"]?.jsonPrimitive?.intOrNull ?: 0,
            totalVolumeKg = data["totalVolumeKg"]?.jsonPrimitive?.doubleOrNull ?: 0.0,
            exerciseBreakdown = data["exerciseBreakdown"]?.jsonArray?.map { e ->
                val o = e.jsonObject
                // Without an exercise type id no cache lookup is made and metValue stays null.
                val exId = o["exerciseTypeId"]?.jsonPrimitive?.intOrNull
                ExerciseStats(
                    exerciseTypeId = exId,
                    exerciseName = o["exerciseName"]?.jsonPrimitive?.contentOrNull ?: "Övning",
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
                // Only completed sessions are fetched.
                put("s", "completed")
                put("l", limit)
            },
            bearerToken = auth.bearerToken(),
        )["gymSessions"]!!.jsonArray

        return data.map { el ->
            val s = el.jsonObject
            // Every session must have gymSessionExercises and every exercise must have sets.
            // Otherwise !! throws and the whole history fails.
            val exercises = s["gymSessionExercises"]!!.jsonArray
            val sets = exercises.flatMap { it.jsonObject["sets"]!!.jsonArray }
            // A missing weight or rep count makes that set count as 0. For example, 60 kg × 10
            // plus 62.5 kg × 8 gives 1100 kg.
            val volume = sets.sumOf { set ->
                val o = set.jsonObject
                val weight = o["weight"]?.jsonPrimitive?.doubleOrNull ?: 0.0
                val reps = o["reps"]?.jsonPrimitive?.intOrNull ?: 0
                weight * reps
            }
            // Falls back to startTime, then to an empty string when neither is present.
            val dateIso = s["date"]?.jsonPrimitive?.contentOrNull
                ?: s["startTime"]?.jsonPrimitive?.contentOrNull
                ?: ""
            HistoryItem(
                serverSessionId = s["id"]!!.jsonPrimitive.int,
                name = s["name"]?.jsonPrimitive?.contentOrNull ?: "Pass",
                dateIso = dateIso,
                exerciseCount = exercises.size, setCount = sets.size, volumeKg = volume,
                estimatedCalories = s["estimatedCalories"]?.jsonPrimitive?.doubleOrNull,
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
        // The override is in seconds and integer division truncates it, so 150 s gives 2 minutes.
        // An override of 0 still wins over the timestamps.
        if (override != null) return override / 60
        val s = start ?: return null
        val e = end ?: return null
        // A timestamp that fails to parse as an ISO offset date-time gives null instead of
        // throwing.
        return runCatching {
            val mins = Duration.between(
                OffsetDateTime.parse(s),
                OffsetDateTime.parse(e),
            ).toMinutes().toInt()
            // An end before the start gives null rather than a negative duration.
            if (mins >= 0) mins else null
        }.getOrNull()
    }
}
