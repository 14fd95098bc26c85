package eu.lorbedor.fitnessdroid.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Snapshot of a START A TRAINING card on the Session tab, either the auto
 * "Last" card or a saved/shared template.
 *
 * `exerciseTypeIds` is a comma-separated list; split on read. `templateId`
 * is null for the auto card.
 */
@Entity(tableName = "cached_start_card")
data class CachedStartCard(
    @PrimaryKey val key: String,
    val title: String,
    val subtitle: String,
    val exerciseTypeIds: String,
    val templateId: Int? = null,
    val sortOrder: Int = 0,
)
