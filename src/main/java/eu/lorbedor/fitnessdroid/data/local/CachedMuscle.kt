package eu.lorbedor.fitnessdroid.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

// Cached muscle, optionally belonging to a muscle group.
@Entity(tableName = "cached_muscle")
data class CachedMuscle(
    @PrimaryKey val id: Int,
    val name: String,
    val muscleGroupId: Int? = null,
)
