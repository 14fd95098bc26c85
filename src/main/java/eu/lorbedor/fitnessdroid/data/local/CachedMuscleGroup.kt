package eu.lorbedor.fitnessdroid.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

// Cached muscle group.
@Entity(tableName = "cached_muscle_group")
data class CachedMuscleGroup(
    @PrimaryKey val id: Int,
    val name: String,
    val iconKey: String? = null,
)
