package eu.lorbedor.fitnessdroid.data

// -- Session detail ---------------------------------------------------------

data class SessionDetail(
    val id: Int,
    val name: String,
    val date: String,
    val notes: String?,
    val calories: Double?,
    /** Duration in whole minutes; null when unknown. */
    val durationMinutes: Int? = null,
    val exercises: List<SessionDetailExercise>,
)
