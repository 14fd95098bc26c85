package eu.lorbedor.fitnessdroid.data.local

/**
 * Locally stored training session; status defaults to "active" and serverId defaults to null.
 */
data class LocalSession(
    val id: Long = 0,
    val serverId: Int? = null,
    val name: String? = null,
    val notes: String? = null,
    val startedAtEpochMs: Long,
    val status: String = "active",
    /** Duration in seconds set by the user; null = derive it. */
    val durationSecondsOverride: Int? = null,
    /** When the user edited this session's start time, else null. */
    val editedStartEpochMs: Long? = null,
)
