package eu.lorbedor.fitnessdroid.data

/**
 * Only the prev* values are nullable, so a missing previous value stays distinct from a real zero.
 */
data class StatsBundle(
    val sessionCount: Int,
    val prevSessionCount: Int?,
    val totalDurationMinutes: Int,
    val prevDurationMinutes: Int?,
    val totalCalories: Double,
    val prevCalories: Double?,
    val totalVolumeKg: Double,
    val prevVolumeKg: Double?,
    val totalSets: Int,
    val totalReps: Int,
    val sessionsPerWeek: Double,
    val streakWeeks: Int,
    val trend: List<TrendBucket>,
    val heaviestLift: String?,
    val newPrCount: Int,
    val muscleVolumes: Map<String, Double>,
    val personalBests: List<PbEntry>,
)
