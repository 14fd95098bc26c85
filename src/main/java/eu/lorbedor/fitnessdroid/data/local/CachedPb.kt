package eu.lorbedor.fitnessdroid.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Cached PB lookup for an exercise combination.
 * `key` is the canonical (sorted) exercise combination separated by `|`, so
 * single-exercise sets look like `"5"` and supersets like `"5|12"`.
 */
@Entity(tableName = "cached_pb")
data class CachedPb(
    @PrimaryKey val key: String,
    val exerciseTypeId: Int,
    val reps: Int,
    val weight: Double,
)
