package eu.lorbedor.fitnessdroid.data.local

/**
 * Exercise row within a local session; serverId defaults to null.
 */
data class LocalExercise(
    val id: Long = 0,
    val sessionId: Long,
    val serverId: Int? = null,
    val exerciseTypeId: Int,
    val order: Int,
    val notes: String? = null,
)
