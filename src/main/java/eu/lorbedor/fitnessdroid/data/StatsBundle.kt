package eu.lorbedor.fitnessdroid.data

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
