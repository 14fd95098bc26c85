/*
 * Room entity for one logged set in local_sets, tied to its parent row in local_exercises through
 * exercise_id.
 */
package eu.lorbedor.fitnessdroid.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Deleting a LocalExercise row removes its sets through the cascade. exercise_id is indexed for
 * the per-exercise and per-session lookups in SessionDao, and server_id is indexed too.
 */
@Entity(
    tableName = "local_sets",
    foreignKeys = [
        ForeignKey(
            entity = LocalExercise::class,
            parentColumns = ["id"],
            childColumns = ["exercise_id"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [Index("exercise_id"), Index("server_id")],
)
/**
 * Every measurement is nullable, so one row shape fits rep, weight, distance or timed sets. id 0
 * lets Room assign the key on insert, serverId defaults to null, and isCompleted defaults to true.
 */
data class LocalSet(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "exercise_id") val exerciseId: Long,
    @ColumnInfo(name = "server_id") val serverId: Int? = null,
    val order: Int,
    val reps: Int? = null,
    val weight: Double? = null,
    @ColumnInfo(name = "distance_meters") val distanceMeters: Double? = null,
    @ColumnInfo(name = "duration_seconds") val durationSeconds: Int? = null,
    val rpe: Double? = null,
    @ColumnInfo(name = "is_warmup") val isWarmup: Boolean = false,
    @ColumnInfo(name = "is_completed") val isCompleted: Boolean = true,
    @ColumnInfo(name = "logged_at_epoch_ms") val loggedAtEpochMs: Long,
)
