package eu.lorbedor.fitnessdroid.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Locally stored training session; status defaults to "in_progress" and serverId defaults to null.
 */
@Entity(tableName = "local_sessions")
data class LocalSession(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val serverId: Int? = null,
    val name: String? = null,
    val notes: String? = null,
    val startedAtEpochMs: Long,
    val status: String = "in_progress",
    /** Duration in seconds set by the user; null = derive it. */
    val durationSecondsOverride: Int? = null,
    /** When the user edited this session's start time, else null. */
    val editedStartEpochMs: Long? = null,
)
