/*
 * Stores each exercise of a locally held training session as a Room row, linked to its session
 * through the session_id column.
 */
package eu.lorbedor.fitnessdroid.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An id of 0 lets Room generate the primary key on insert.
 */
@Entity(tableName = "local_exercises")
data class LocalExercise(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "session_id") val sessionId: Long,
    val serverId: Int? = null,
    val exerciseTypeId: Int,
    val order: Int,
    val notes: String? = null,
)
