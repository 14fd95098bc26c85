// Stand-in for the FitnessDroid backend (see README): its in-memory state, seeded from stubs/seed.json,
// and every answer computed from that state.
package eu.lorbedor.fitnessdroid.stub

import graphql.GraphqlErrorException
import java.time.DayOfWeek
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.temporal.IsoFields
import java.time.temporal.TemporalAdjusters
import java.util.UUID
import kotlin.math.roundToInt
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

typealias Args = Map<String, Any?>

fun fail(message: String): Nothing = throw GraphqlErrorException.newErrorException().message(message).build()

class GymData(seed: JsonObject, private val tokenLifetime: Duration) {
    class ExerciseType(
        val id: Int, val name: String, val description: String?, val metValue: Double, val tracksWeight: Boolean,
        val tracksReps: Boolean, val tracksDistance: Boolean, val tracksDuration: Boolean, val isBodyweight: Boolean,
        val defaultRestSeconds: Int?, val muscleIds: List<Int>,
    )
    class Session(
        val id: Int, var name: String?, var notes: String?, var status: String, val startTime: Instant,
        var endTime: Instant?, var date: Instant, var durationSecondsOverride: Int? = null, val favorite: Boolean = false,
        val exercises: MutableList<SessionExercise> = mutableListOf(),
    )
    class SessionExercise(val id: Int, val order: Int, val notes: String?, val exerciseTypeId: Int, val sets: MutableList<SetRow> = mutableListOf())
    class SetRow(
        val id: Int, var order: Int, var reps: Int?, var weight: Double?, var distanceMeters: Double?,
        var durationSeconds: Int?, var rpe: Double?, var isWarmup: Boolean, var isCompleted: Boolean,
    )
    class Measurement(val id: String, var date: Instant, var weightKg: Double, var musclePercent: Double?, var fatPercent: Double?, var waterPercent: Double?)
    private class LoginSession(val userName: String, var refreshToken: String, val expires: Instant)
    private class AccessToken(val sessionId: String, val expires: Instant)

    private val user = seed["user"]!!.jsonObject
    private val username = user.string("username")!!
    private val password = user.string("password")!!
    private val displayName = user.string("displayName")
    private val email = user.string("email")
    var bodyWeightKg: Double? = user["bodyWeightKg"]?.jsonPrimitive?.doubleOrNull
        private set

    private val muscleGroups = seed["muscleGroups"]!!.jsonArray.map { it.jsonObject }
        .map { mapOf("id" to it.int("id"), "name" to it.string("name"), "iconKey" to it.string("iconKey")) }
    private val muscles = seed["muscles"]!!.jsonArray.map { it.jsonObject }
        .map { mapOf("id" to it.int("id"), "name" to it.string("name"), "muscleGroupId" to it.int("muscleGroupId")) }
    private val types = seed["exerciseTypes"]!!.jsonArray.map { it.jsonObject }.map {
        ExerciseType(
            it.int("id")!!, it.string("name")!!, it.string("description"), it["metValue"]!!.jsonPrimitive.double,
            it.flag("tracksWeight"), it.flag("tracksReps"), it.flag("tracksDistance"), it.flag("tracksDuration"),
            it.flag("isBodyweight"), it.int("defaultRestSeconds"), it["muscleIds"]!!.jsonArray.map { m -> m.jsonPrimitive.int },
        )
    }.associateBy { it.id }
    private val favorites = seed["favoriteExerciseIds"]!!.jsonArray.map { it.jsonPrimitive.int }.toMutableSet()
    private val templates = seed["workoutTemplates"]!!.jsonArray.map { it.jsonObject }

    val sessions = mutableListOf<Session>()
    val measurements = mutableListOf<Measurement>()
    private val loginSessions = mutableMapOf<String, LoginSession>()
    private val accessTokens = mutableMapOf<String, AccessToken>()
    private var nextId = 1

    init {
        val now = Instant.now()
        for (s in seed["sessions"]!!.jsonArray.map { it.jsonObject }) {
            val daysAgo = s.int("daysAgo")!!.toLong()
            val duration = Duration.ofMinutes(s.int("durationMinutes")!!.toLong())
            val dayStart = LocalDate.now(ZoneOffset.UTC).minusDays(daysAgo).atStartOfDay(ZoneOffset.UTC).toInstant()
            // Each seeded session lies wholly on its day and before now.
            val start = maxOf(now.minus(Duration.ofDays(daysAgo)).minus(duration).minusSeconds(600), dayStart)
            val session = Session(nextId++, s.string("name"), null, COMPLETED, start, minOf(start + duration, now), start, favorite = s.flag("favorite"))
            for ((i, e) in s["exercises"]!!.jsonArray.map { it.jsonObject }.withIndex()) {
                val exercise = SessionExercise(nextId++, i + 1, null, e.int("exerciseTypeId")!!)
                for ((j, set) in e["sets"]!!.jsonArray.map { it.jsonArray.map { v -> v.jsonPrimitive } }.withIndex()) {
                    exercise.sets += SetRow(
                        nextId++, j + 1, set.getOrNull(0)?.intOrNull, set.getOrNull(1)?.doubleOrNull, set.getOrNull(4)?.doubleOrNull,
                        set.getOrNull(3)?.intOrNull, null, set.getOrNull(2)?.booleanOrNull ?: false, true,
                    )
                }
                session.exercises += exercise
            }
            sessions += session
        }
        for (m in seed["bodyMeasurements"]!!.jsonArray.map { it.jsonObject }) {
            measurements += Measurement(
                UUID.randomUUID().toString(), now.minus(Duration.ofDays(m.int("daysAgo")!!.toLong())), m["weightKg"]!!.jsonPrimitive.double,
                m.double("musclePercent"), m.double("fatPercent"), m.double("waterPercent"),
            )
        }
    }

    // ---- auth ----------------------------------------------------------------------------------

    fun login(a: Args): Map<String, Any?> {
        if (a["username"] != username || a["password"] != password) return mapOf("success" to false)
        val sessionId = UUID.randomUUID().toString()
        loginSessions[sessionId] = LoginSession(username, UUID.randomUUID().toString(), Instant.now() + SESSION_LIFETIME)
        val (token, expires) = issueToken(sessionId)
        return mapOf(
            "success" to true, "token" to token, "refreshToken" to loginSessions[sessionId]!!.refreshToken,
            "sessionId" to sessionId, "expiration" to expires.toString(), "userName" to username,
        )
    }

    private fun issueToken(sessionId: String): Pair<String, Instant> {
        val token = UUID.randomUUID().toString()
        val expires = Instant.now() + tokenLifetime
        accessTokens[token] = AccessToken(sessionId, expires)
        return token to expires
    }

    private fun liveSession(id: Any?): LoginSession? = loginSessions[id]?.takeIf { it.expires > Instant.now() }

    fun validateSession(a: Args): Map<String, Any?> {
        val s = liveSession(a["sessionId"])
        return mapOf(
            "isValid" to (s != null), "requiresLogin" to (s == null),
            "message" to if (s == null) "Sessionen har gått ut" else null, "sessionExpiration" to s?.expires?.toString(),
        )
    }

    fun refreshAccessToken(a: Args): Map<String, Any?> {
        val s = liveSession(a["sessionId"])
        if (s == null || s.refreshToken != a["refreshToken"]) return mapOf("success" to false, "message" to "Ogiltig refresh-token")
        s.refreshToken = UUID.randomUUID().toString()
        val (token, expires) = issueToken(a["sessionId"] as String)
        return mapOf(
            "success" to true, "accessToken" to token, "newRefreshToken" to s.refreshToken,
            "accessTokenExpiration" to expires.toString(), "sessionExpiration" to s.expires.toString(),
        )
    }

    fun logout(a: Args): Boolean {
        accessTokens.values.removeIf { it.sessionId == a["sessionId"] }
        return loginSessions.remove(a["sessionId"]) != null
    }

    /** Whether a bearer token is one this server issued, unexpired, of a session not logged out. */
    fun authorized(token: String?): Boolean {
        val t = accessTokens[token ?: return false] ?: return false
        return t.expires > Instant.now() && liveSession(t.sessionId) != null
    }

    // ---- catalogue -----------------------------------------------------------------------------

    fun muscleGroups() = muscleGroups
    fun muscles() = muscles
    fun exerciseTypes() = types.values.map(::typeMap)
    fun favoriteExercises() = favorites.mapNotNull { types[it] }.map(::typeMap)

    fun addFavorite(a: Args): Map<String, Any?> {
        val type = types[a["exerciseTypeId"]] ?: fail("Okänd övning")
        favorites += type.id
        return typeMap(type)
    }

    fun removeFavorite(a: Args) = favorites.remove(a["exerciseTypeId"])

    fun workoutTemplates() = templates.map { t ->
        mapOf(
            "id" to t.int("id"), "name" to t.string("name"),
            "exercises" to t["exerciseTypeIds"]!!.jsonArray.mapIndexed { i, id ->
                mapOf("order" to i + 1, "exerciseType" to typeMap(types[id.jsonPrimitive.int]!!))
            },
        )
    }

    private fun typeMap(t: ExerciseType) = mapOf(
        "id" to t.id, "name" to t.name, "description" to t.description, "metValue" to t.metValue,
        "tracksWeight" to t.tracksWeight, "tracksReps" to t.tracksReps, "tracksDistance" to t.tracksDistance,
        "tracksDuration" to t.tracksDuration, "isBodyweight" to t.isBodyweight, "defaultRestSeconds" to t.defaultRestSeconds,
        "exerciseTypeMuscles" to t.muscleIds.mapNotNull { id -> muscles.find { it["id"] == id } }.map { mapOf("muscle" to it) },
    )

    // ---- sessions ------------------------------------------------------------------------------

    private fun sessionMap(s: Session) = mapOf(
        "id" to s.id, "name" to s.name, "notes" to s.notes, "status" to s.status, "date" to s.date.toString(),
        "startTime" to s.startTime.toString(), "endTime" to s.endTime?.toString(),
        "durationSecondsOverride" to s.durationSecondsOverride, "estimatedCalories" to stats(s)["estimatedCalories"],
        "gymSessionExercises" to s.exercises.sortedBy { it.order }.map(::exerciseMap),
    )

    private fun exerciseMap(e: SessionExercise) = mapOf(
        "id" to e.id, "order" to e.order, "notes" to e.notes, "exerciseType" to typeMap(types[e.exerciseTypeId]!!),
        "sets" to e.sets.sortedBy { it.order }.map {
            mapOf(
                "id" to it.id, "order" to it.order, "reps" to it.reps, "weight" to it.weight, "distanceMeters" to it.distanceMeters,
                "durationSeconds" to it.durationSeconds, "rpe" to it.rpe, "isWarmup" to it.isWarmup, "isCompleted" to it.isCompleted,
            )
        },
    )

    private fun session(id: Any?) = sessions.find { it.id == id } ?: fail("Okänt pass")
    private fun completed() = sessions.filter { it.status == COMPLETED }

    fun activeGymSession() = sessions.lastOrNull { it.status == IN_PROGRESS }?.let(::sessionMap)
    fun gymSession(a: Args) = sessions.find { it.id == a["id"] }?.let(::sessionMap)
    fun favoriteGymSessions() = sessions.filter { it.favorite }.map(::sessionMap)

    fun gymSessions(a: Args) = sessions.filter { a["status"] == null || it.status == a["status"] }
        .sortedByDescending { it.date }.take(a["limit"] as Int? ?: Int.MAX_VALUE).map(::sessionMap)

    fun lastExercisePerformance(a: Args) = completed().sortedByDescending { it.date }
        .firstNotNullOfOrNull { s -> s.exercises.find { it.exerciseTypeId == a["exerciseTypeId"] } }?.let(::exerciseMap)

    fun startGymSession(input: Args): Map<String, Any?> {
        val now = Instant.now()
        val s = Session(nextId++, input["name"] as String?, input["notes"] as String?, IN_PROGRESS, now, null, now)
        sessions += s
        return sessionMap(s)
    }

    fun addExercise(input: Args): Map<String, Any?> {
        val s = session(input["gymSessionId"])
        val typeId = types[input["exerciseTypeId"]]?.id ?: fail("Okänd övning")
        val e = SessionExercise(nextId++, input["order"] as Int? ?: (s.exercises.size + 1), input["notes"] as String?, typeId)
        s.exercises += e
        return exerciseMap(e)
    }

    private fun exercise(id: Any?) = sessions.flatMap { it.exercises }.find { it.id == id } ?: fail("Okänd övning i passet")
    private fun set(id: Any?) = sessions.flatMap { it.exercises }.flatMap { it.sets }.find { it.id == id } ?: fail("Okänt set")

    fun addSet(input: Args): Any? {
        val e = exercise(input["sessionExerciseId"])
        val set = SetRow(nextId++, e.sets.size + 1, null, null, null, null, null, false, true)
        e.sets += set
        return updateSet(input + ("id" to set.id))
    }

    /** Every measured field takes the input's value, absent ones becoming null. */
    fun updateSet(input: Args): Map<String, Any?> {
        val set = set(input["id"])
        set.reps = input["reps"] as Int?
        set.weight = (input["weight"] as Number?)?.toDouble()
        set.distanceMeters = (input["distanceMeters"] as Number?)?.toDouble()
        set.durationSeconds = input["durationSeconds"] as Int?
        set.rpe = (input["rpe"] as Number?)?.toDouble()
        set.isWarmup = input["isWarmup"] as Boolean? ?: set.isWarmup
        set.isCompleted = input["isCompleted"] as Boolean? ?: set.isCompleted
        set.order = input["order"] as Int? ?: set.order
        return mapOf("id" to set.id)
    }

    fun removeSet(a: Args) = sessions.flatMap { it.exercises }.any { e -> e.sets.removeIf { it.id == a["id"] } }

    fun completeGymSession(input: Args): Map<String, Any?> {
        val s = session(input["id"])
        s.status = COMPLETED
        s.endTime = Instant.now()
        (input["name"] as String?)?.let { s.name = it }
        (input["durationSecondsOverride"] as Int?)?.let { s.durationSecondsOverride = it }
        return sessionMap(s)
    }

    fun updateGymSession(input: Args): Map<String, Any?> {
        val s = session(input["id"])
        (input["date"] as String?)?.let { s.date = instant(it) }
        return sessionMap(s)
    }

    // ---- figures -------------------------------------------------------------------------------

    private fun durationSeconds(s: Session) =
        s.durationSecondsOverride?.toLong() ?: Duration.between(s.startTime, s.endTime ?: Instant.now()).seconds.coerceAtLeast(0)

    private fun volume(sets: List<SetRow>) = sets.sumOf { (it.weight ?: 0.0) * (it.reps ?: 0) }

    /** Calories: MET × body weight × hours, each exercise taking the session's time by its share of the sets. */
    fun stats(s: Session): Map<String, Any?> {
        val seconds = durationSeconds(s)
        val allSets = s.exercises.sumOf { it.sets.size }
        val breakdown = s.exercises.sortedBy { it.order }.map { e ->
            val type = types[e.exerciseTypeId]!!
            val share = if (allSets > 0) e.sets.size.toDouble() / allSets else 1.0 / s.exercises.size
            val allocated = (seconds * share).roundToInt()
            mapOf(
                "exerciseTypeId" to type.id, "exerciseName" to type.name, "allocatedSeconds" to allocated,
                "estimatedCalories" to bodyWeightKg?.let { round1(type.metValue * it * allocated / 3600.0) },
                "totalSets" to e.sets.size, "totalReps" to e.sets.sumOf { it.reps ?: 0 },
                "maxWeight" to e.sets.mapNotNull { it.weight }.maxOrNull(), "volumeKg" to volume(e.sets),
            )
        }
        val sets = s.exercises.flatMap { it.sets }
        return mapOf(
            "durationMinutes" to (seconds / 60).toInt(),
            "estimatedCalories" to bodyWeightKg?.let { round1(breakdown.sumOf { b -> b["estimatedCalories"] as Double }) },
            "totalSets" to sets.size, "totalReps" to sets.sumOf { it.reps ?: 0 }, "totalVolumeKg" to volume(sets),
            "exerciseBreakdown" to breakdown,
        )
    }

    fun gymSessionStats(a: Args) = sessions.find { it.id == a["id"] }?.let(::stats)

    private fun day(i: Instant) = i.atZone(ZoneOffset.UTC).toLocalDate()

    /** The period holding [ref]: [start, end). */
    private fun range(period: Any?, ref: LocalDate): Pair<LocalDate, LocalDate> = when (period) {
        "week" -> ref.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).let { it to it.plusWeeks(1) }
        "month" -> ref.withDayOfMonth(1).let { it to it.plusMonths(1) }
        "year" -> ref.withDayOfYear(1).let { it to it.plusYears(1) }
        else -> fail("Okänd period: $period")
    }

    private fun within(from: LocalDate, to: LocalDate) = completed().filter { day(it.date) >= from && day(it.date) < to }

    private fun totals(list: List<Session>): Map<String, Any?> {
        val stats = list.map(::stats)
        return mapOf(
            "sessionCount" to list.size, "totalDurationMinutes" to stats.sumOf { it["durationMinutes"] as Int },
            "totalCalories" to round1(stats.sumOf { it["estimatedCalories"] as Double? ?: 0.0 }),
            "totalVolumeKg" to stats.sumOf { it["totalVolumeKg"] as Double }, "totalSets" to stats.sumOf { it["totalSets"] as Int },
            "totalReps" to stats.sumOf { it["totalReps"] as Int },
        )
    }

    fun summary(a: Args): Map<String, Any?> {
        val ref = (a["referenceDate"] as String?)?.let { LocalDate.parse(it.take(10)) } ?: LocalDate.now(ZoneOffset.UTC)
        val (from, to) = range(a["period"], ref)
        val current = within(from, to)
        val totals = totals(current)
        val (prevFrom, prevTo) = range(a["period"], from.minusDays(1))
        val weeks = (to.toEpochDay() - from.toEpochDay()) / 7.0
        return totals + mapOf(
            "avgDurationMinutes" to if (current.isEmpty()) 0 else (totals["totalDurationMinutes"] as Int) / current.size,
            "sessionsPerWeek" to round1(current.size / weeks),
            "currentStreakWeeks" to streak(ref),
            "previous" to if (completed().any { day(it.date) < from }) totals(within(prevFrom, prevTo)) else null,
            "trend" to trend(a["period"], from, to).map { (label, span) ->
                val list = within(span.first, span.second)
                mapOf("label" to label, "totalVolumeKg" to list.sumOf { volume(it.exercises.flatMap { e -> e.sets }) }, "sessionCount" to list.size)
            },
            "highlights" to highlights(current, from),
        )
    }

    /** Weeks in a row with a session, up to the reference week (or the one before, while it is still empty). */
    private fun streak(ref: LocalDate): Int {
        var week = ref.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        if (within(week, week.plusWeeks(1)).isEmpty()) week = week.minusWeeks(1)
        var count = 0
        while (within(week, week.plusWeeks(1)).isNotEmpty()) { count++; week = week.minusWeeks(1) }
        return count
    }

    private fun trend(period: Any?, from: LocalDate, to: LocalDate): List<Pair<String, Pair<LocalDate, LocalDate>>> = when (period) {
        "week" -> WEEKDAYS.mapIndexed { i, label -> label to (from.plusDays(i.toLong()) to from.plusDays(i + 1L)) }
        "year" -> MONTHS.mapIndexed { i, label -> label to (from.plusMonths(i.toLong()) to from.plusMonths(i + 1L)) }
        else -> generateSequence(from.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))) { it.plusWeeks(1) }
            .takeWhile { it < to }
            .map { "v.${it.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR)}" to (maxOf(it, from) to minOf(it.plusWeeks(1), to)) }.toList()
    }

    private fun workingSets(list: List<Session>) = list.flatMap { s ->
        s.exercises.flatMap { e -> e.sets.filter { !it.isWarmup && it.weight != null }.map { Triple(s, e, it) } }
    }

    /** The period's heaviest set, and how many (exercise, reps) bests it raised above all before it. */
    private fun highlights(current: List<Session>, from: LocalDate): Map<String, Any?> {
        val sets = workingSets(current)
        val heaviest = sets.maxWithOrNull(compareBy({ it.third.weight }, { it.third.reps ?: 0 }))
        val before = workingSets(completed().filter { day(it.date) < from })
            .groupBy({ it.second.exerciseTypeId to it.third.reps }, { it.third.weight!! }).mapValues { it.value.max() }
        val newPrs = sets.groupBy({ it.second.exerciseTypeId to it.third.reps }, { it.third.weight!! })
            .count { (key, weights) -> before[key]?.let { weights.max() > it } ?: true }
        return mapOf(
            "heaviestLift" to heaviest?.let { (s, e, set) ->
                mapOf("exerciseName" to types[e.exerciseTypeId]!!.name, "weight" to set.weight, "reps" to set.reps, "date" to s.date.toString())
            },
            "newPrCount" to newPrs,
        )
    }

    /** Volume per muscle group: each set's volume counts for every group its exercise works. */
    fun workoutStats(a: Args): Map<String, Any?> {
        val (from, to) = range(a["period"], (a["referenceDate"] as String?)?.let { LocalDate.parse(it.take(10)) } ?: LocalDate.now(ZoneOffset.UTC))
        val byGroup = mutableMapOf<Any?, Double>()
        for (e in within(from, to).flatMap { it.exercises }) {
            val groups = types[e.exerciseTypeId]!!.muscleIds.mapNotNull { id -> muscles.find { it["id"] == id }?.get("muscleGroupId") }.distinct()
            for (g in groups) byGroup[g] = (byGroup[g] ?: 0.0) + volume(e.sets)
        }
        return mapOf("muscleGroupStats" to byGroup.filterValues { it > 0 }.map { (g, v) ->
            mapOf("muscleGroupName" to muscleGroups.find { it["id"] == g }!!["name"], "totalVolume" to v)
        })
    }

    /** Per exercise, the best weight for each rep count and the day it was first lifted. */
    fun personalBests() = workingSets(completed().sortedBy { it.date }).filter { it.third.reps != null }
        .groupBy { it.second.exerciseTypeId }.map { (typeId, sets) ->
            mapOf(
                "exerciseTypeId" to typeId, "exerciseTypeName" to types[typeId]!!.name,
                "repRecords" to sets.groupBy { it.third.reps!! }.toSortedMap().map { (reps, list) ->
                    val best = list.first { it.third.weight == list.maxOf { s -> s.third.weight!! } }
                    mapOf("reps" to reps, "weight" to best.third.weight, "date" to best.first.date.toString())
                },
            )
        }.sortedBy { it["exerciseTypeName"] as String }

    // ---- profile -------------------------------------------------------------------------------

    fun profile() = mapOf("username" to username, "displayName" to displayName, "email" to email, "bodyWeightKg" to bodyWeightKg)

    fun updateBodyWeight(a: Args): Map<String, Any?> {
        bodyWeightKg = (a["bodyWeightKg"] as Number?)?.toDouble()
        return profile()
    }

    fun bodyMeasurements() = measurements.sortedBy { it.date }.map {
        mapOf(
            "id" to it.id, "date" to it.date.toString(), "weightKg" to it.weightKg,
            "musclePercent" to it.musclePercent, "fatPercent" to it.fatPercent, "waterPercent" to it.waterPercent,
        )
    }

    fun addMeasurement(input: Args): Map<String, Any?> {
        val m = Measurement(UUID.randomUUID().toString(), (input["date"] as String?)?.let(::instant) ?: Instant.now(), 0.0, null, null, null)
        measurements += m
        return updateMeasurement(input + ("id" to m.id))
    }

    /** A percentage left out stays; a negative one clears it. */
    fun updateMeasurement(input: Args): Map<String, Any?> {
        val m = measurements.find { it.id == input["id"] } ?: fail("Okänd mätning")
        m.weightKg = (input["weightKg"] as Number).toDouble()
        (input["date"] as String?)?.let { m.date = instant(it) }
        fun percent(key: String, old: Double?): Double? {
            val v = (input[key] as Number?)?.toDouble() ?: return old
            return if (v < 0) null else v
        }
        m.musclePercent = percent("musclePercent", m.musclePercent)
        m.fatPercent = percent("fatPercent", m.fatPercent)
        m.waterPercent = percent("waterPercent", m.waterPercent)
        bodyWeightKg = measurements.maxBy { it.date }.weightKg
        return mapOf("id" to m.id)
    }

    fun deleteMeasurement(a: Args) = measurements.removeIf { it.id == a["id"] }

    private companion object {
        const val COMPLETED = "completed"
        const val IN_PROGRESS = "in_progress"
        val SESSION_LIFETIME: Duration = Duration.ofDays(30)
        val WEEKDAYS = listOf("mån", "tis", "ons", "tor", "fre", "lör", "sön")
        val MONTHS = listOf("jan", "feb", "mar", "apr", "maj", "jun", "jul", "aug", "sep", "okt", "nov", "dec")

        fun round1(v: Double) = (v * 10).roundToInt() / 10.0
        fun instant(text: String): Instant = runCatching { Instant.parse(text) }.getOrElse { OffsetDateTime.parse(text).toInstant() }
        fun JsonObject.string(key: String) = this[key]?.jsonPrimitive?.contentOrNull
        fun JsonObject.int(key: String) = this[key]?.jsonPrimitive?.intOrNull
        fun JsonObject.double(key: String) = this[key]?.jsonPrimitive?.doubleOrNull
        fun JsonObject.flag(key: String) = this[key]?.jsonPrimitive?.booleanOrNull ?: false
    }
}
