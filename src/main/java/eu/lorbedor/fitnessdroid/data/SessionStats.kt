package eu.lorbedor.fitnessdroid.data

/**
 * Aggregated facts about a session: duration, estimated calories, set/rep/volume totals
 * and a per-exercise [breakdown].
 */
data class SessionStats(
    val durationMinutes: Int?,
    val estimatedCalories: Double?,
    val totalSets: Int,
    val totalReps: Int,
    val totalVolumeKg: Double,
    val breakdown: List<ExerciseStats>,
)
