package eu.lorbedor.fitnessdroid.data

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** Server-side KPIs for a period. */
data class StatsBundle(
    val sessionCount: Int,
    val prevSessionCount: Int?,
    val durationMinutes: Int,
    val prevDurationMinutes: Int?,
    val calories: Double,
    val prevCalories: Double?,
    val tonnageKg: Double,
    val prevTonnageKg: Double?,
    val totalSets: Int,
    val totalReps: Int,
    val sessionsPerWeek: Double,
    val currentStreakWeeks: Int,
    val trend: List<TrendBucket>,
    val heaviestLift: String?,
    val newPrCount: Int,
    /** Per muscle group volume totals (workoutStats), fetched alongside. */
    val muscleGroupVolumes: Map<String, Double>,
    val personalBests: List<PbEntry>,
)

class GymRepository(
    private val client: GraphQlClient,
    private val auth: AuthRepository,
) {
    @Throws(GraphQlException::class)
    suspend fun fetchStats(period: String, referenceDate: String?): StatsBundle {
        // One token is fetched once and reused for all three queries.
        val token = auth.bearerToken()
        val res = client.execute(
            """query(${"$"}p:String!,${"$"}d:String){gymSessionSummary(period:${"$"}p,referenceDate:${"$"}d){sessionCount totalDurationMinutes avgDurationMinutes totalCalories totalVolumeKg totalSets totalReps sessionsPerWeek currentStreakWeeks previous{sessionCount totalDurationMinutes totalCalories totalVolumeKg totalSets} trend{label totalVolumeKg sessionCount} highlights{heaviestLift{exerciseName weight reps date} newPrCount}}}""",
            buildJsonObject {
                put("p", period)
                // "d" is omitted rather than sent as null, leaving the nullable referenceDate
                // unset.
                if (referenceDate != null) put("d", referenceDate)
            },
            token,
        )
        // The summary is mandatory. Unlike the two queries below, a failure or a missing field
        // here propagates to the caller.
        val s = res["gymSessionSummary"]!!.jsonObject
        // GraphQL returns an explicit null when there is nothing to compare or highlight. Calling
        // jsonObject on JsonNull would throw, so it is filtered out first.
        val prev = s["previous"]?.takeIf { it !is JsonNull }?.jsonObject
        val hi = s["highlights"]?.takeIf { it !is JsonNull }?.jsonObject
        // The heaviest lift is rendered as text, for example weight 100 and reps 5 give "Name:
        // 100.0 kg × 5".
        val heaviest = hi?.get("heaviestLift")?.takeIf { it !is JsonNull }?.jsonObject

        // Muscle group volumes are optional. Any failure here, whether a network error, a GraphQL
        // error or a missing field, yields an empty map instead of failing the whole stats fetch.
        val mg = runCatching {
            val wr = client.execute(
                """query(${"$"}p:String!,${"$"}d:String){workoutStats(period:${"$"}p,referenceDate:${"$"}d){muscleGroupStats{muscleGroupName totalVolume}}}""",
                buildJsonObject {
                    put("p", period)
                    if (referenceDate != null) put("d", referenceDate)
                },
                token,
            )
            wr["workoutStats"]!!.jsonObject["muscleGroupStats"]!!.jsonArray.associate {
                val o = it.jsonObject
                (o["muscleGroupName"]?.jsonPrimitive?.contentOrNull() ?: "?") to
                    (o["totalVolume"]?.jsonPrimitive?.doubleOrNull ?: 0.0)
            }
        }.getOrDefault(emptyMap())

        // Personal bests are optional too and fall back to an empty list on any failure. Exercises
        // are sorted by name, and each exercise's records by ascending reps.
        val pbs = runCatching {
            val r = client.execute(
                """query{personalBests{exerciseTypeName repRecords{reps weight date}}}""",
                token = token,
            )
            r["personalBests"]!!.jsonArray.map {
                val o = it.jsonObject
                PbEntry(
                    exerciseName = o["exerciseTypeName"]?.jsonPrimitive?.contentOrNull() ?: "Övning",
                    records = o["repRecords"]!!.jsonArray.mapNotNull { rr ->
                        val ro = rr.jsonObject
                        // Records without reps or weight are skipped
                        PbRecord(
                            reps = ro["reps"]?.jsonPrimitive?.intOrNull ?: return@mapNotNull null,
                            weightKg = ro["weight"]?.jsonPrimitive?.doubleOrNull ?: return@mapNotNull null,
                            date = ro["date"]?.jsonPrimitive?.contentOrNull()?.take(10) ?: "",
                        )
                    }.sortedBy { it.reps },
                )
            }.sortedBy { it.exerciseName }
        }.getOrDefault(emptyList())

        // Every KPI is read as a double. Integer fields are truncated with toInt, so 12.0 becomes
        // 12.
        fun kpi(o: JsonObject, key: String): Double = o[key]?.jsonPrimitive?.doubleOrNull ?: 0.0

        // Null when there is no previous period or the value is missing
        fun prevKpi(o: JsonObject?, key: String): Double? = o?.get(key)?.jsonPrimitive?.doubleOrNull

        // Current values default to 0 when missing. Previous values stay null, so "no comparison"
        // remains distinct from zero.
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
                // A missing trend gives an empty list. Missing bucket fields become "" or 0.
                val o = it.jsonObject
                TrendBucket(
                    label = o["label"]?.jsonPrimitive?.contentOrNull() ?: "",
                    volumeKg = o["totalVolumeKg"]?.jsonPrimitive?.doubleOrNull ?: 0.0,
                    sessionCount = o["sessionCount"]?.jsonPrimitive?.intOrNull ?: 0,
                )
            }.orEmpty(),
            heaviestLift = heaviest?.let {
                "${it["exerciseName"]?.jsonPrimitive?.contentOrNull()}: ${it["weight"]?.jsonPrimitive?.doubleOrNull ?: 0.0} kg × ${it["reps"]?.jsonPrimitive?.intOrNull ?: 0}"
            },
            newPrCount = hi?.get("newPrCount")?.jsonPrimitive?.intOrNull ?: 0,
            muscleGroupVolumes = mg,
            personalBests = pbs,
        )
    }
}
