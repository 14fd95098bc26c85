package eu.lorbedor.fitnessdroid.data.local

/**
 * Snapshot of a START A TRAINING card on the Session tab, either the auto
 * "Last" card or a saved/shared template.
 *
 * `exerciseTypeIds` is a comma-separated list; split on read. `templateId`
 * is null for the auto card.
 */
data class CachedStartCard(
    val key: String,
    val title: String,
    val subtitle: String,
    val exerciseTypeIds: String,
    val templateId: Int? = null,
    val sortOrder: Int = 0,
)
