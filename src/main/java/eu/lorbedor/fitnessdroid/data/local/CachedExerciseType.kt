/*
 * Room row for one exercise type. replaceExerciseTypes overwrites its descriptive and tracking
 * fields, but keeps the last-performance columns from the stored row. Those columns change only
 * through updateLastPerformance, and isFavorite can also be set alone.
 */
package eu.lorbedor.fitnessdroid.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "cached_exercise_type")
data class CachedExerciseType(
    @PrimaryKey val id: Int,
    val name: String,
    val description: String? = null,
    val metValue: Double = 5.0,
    val tracksWeight: Boolean = false,
    val tracksReps: Boolean = false,
    val tracksDistance: Boolean = false,
    val tracksDuration: Boolean = false,
    val isBodyweight: Boolean = false,
    // Comma-separated muscle ids.
    val muscleIds: String = "",
    val isFavorite: Boolean = false,
    val defaultRestSeconds: Int? = null,
    // Last recorded performance for this exercise type.
    val lastWeight: Double? = null,
    val lastReps: Int? = null,
    val lastDurationSeconds: Int? = null,
    val lastDistanceMeters: Double? = null,
)
