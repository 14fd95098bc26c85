package eu.lorbedor.fitnessdroid.data

import java.time.LocalDate
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class GymRepository(
    private val client: GraphQlClient,
    private val auth: AuthRepository,
) {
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
        // A missing gymSession throws rather than giving an empty detail.
        val session = root["gymSession"]!!.jsonObject

        val sessionId = session["id"]!!.jsonPrimitive.int
        val name = session["name"]?.jsonPrimitive?.contentOrNull ?: "Pass"
        val date = session["date"]?.jsonPrimitive?.contentOrNull
            ?: session["startTime"]?.jsonPrimitive?.contentOrNull
            ?: ""
        val notes = session["notes"]?.jsonPrimitive?.contentOrNull
        val estimatedCalories = session["estimatedCalories"]?.jsonPrimitive?.doubleOrNull
        val durationMinutes = durationMinutes(
            overrideSeconds = session["durationSecondsOverride"]?.jsonPrimitive?.intOrNull,
            start = session["startTime"]?.jsonPrimitive?.contentOrNull,
            end = session["endTime"]?.jsonPrimitive?.contentOrNull,
        )

        // Exercises without an order sort first.
        val exercises = session["gymSessionExercises"]!!.jsonArray
            .sortedBy { it.jsonObject["order"]?.jsonPrimitive?.intOrNull }
            .map { element ->
                val ex = element.jsonObject
                val exName = ex["exerciseType"]?.jsonObject?.get("name")?.jsonPrimitive?.contentOrNull ?: "Övning"
                val sets = ex["sets"]!!.jsonArray
                    .map { parseHistorySet(it) }
                    .sortedBy { it.order }
                SessionDetailExercise(exName, sets)
            }
        return SessionDetail(
            id = sessionId, name = name, date = date, notes = notes,
            estimatedCalories = estimatedCalories, durationMinutes = durationMinutes,
            exercises = exercises,
        )
    }

    /**
     * Laddar en övnings historik ur de senaste (limit) klara passen, nyast först,
     * samt de tio tyngsta arbetsseten under de senaste 3 månaderna.
     */
    suspend fun fetchExerciseHistory(exerciseTypeId: Int, limit: Int = 40): ExerciseHistory {
        // Only the latest limit completed sessions are fetched, so both the history and the top
        // lifts cover at most those.
        val query = "query(${'$'}s:String,${'$'}l:Int){gymSessions(status:${'$'}s,limit:${'$'}l){name date startTime gymSessionExercises{exerciseType{id} sets{order reps weight distanceMeters durationSeconds rpe isWarmup}}}}"
        val vars = buildJsonObject {
            put("s", "completed")
            put("l", limit)
        }
        val root = client.execute(query, vars, auth.bearerToken())

        val entries = root["gymSessions"]!!.jsonArray.mapNotNull { element ->
            val session = element.jsonObject
            val matching = session["gymSessionExercises"]!!.jsonArray.filter { ex ->
                ex.jsonObject["exerciseType"]?.jsonObject?.get("id")?.jsonPrimitive?.intOrNull == exerciseTypeId
            }
            // If the exercise occurs more than once in a session, its sets are merged and ordered
            // together by their order numbers.
            val sets = matching
                .flatMap { it.jsonObject["sets"]!!.jsonArray }
                .map { parseHistorySet(it) }
                .sortedBy { it.order }
            // Sessions without this exercise are dropped instead of yielding empty entries.
            if (sets.isEmpty()) null else {
                val date = session["date"]?.jsonPrimitive?.contentOrNull
                    ?: session["startTime"]?.jsonPrimitive?.contentOrNull
                    ?: ""
                ExerciseHistoryEntry(
                    date = date.take(10),
                    sessionName = session["name"]?.jsonPrimitive?.contentOrNull ?: "Pass",
                    sets = sets,
                )
            }
        }.sortedByDescending { it.date }

        // The cutoff is an ISO yyyy-MM-dd string, so plain string comparison against the trimmed
        // entry dates orders by day. Entries with an empty date sort below it and are left out.
        val threeMonthsAgo = LocalDate.now().minusMonths(3).toString()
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

}
