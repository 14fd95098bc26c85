package eu.lorbedor.fitnessdroid.data

/** One exercise's share of a session's stats; metValue comes from the local catalogue. */
data class ExerciseStats(
    val exerciseTypeId: Int?,
    val name: String,
    val allocatedSeconds: Int?,
    val estimatedCalories: Double?,
    val metValue: Double?,
)
