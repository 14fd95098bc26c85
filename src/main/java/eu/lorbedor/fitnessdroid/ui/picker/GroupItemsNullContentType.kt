package eu.lorbedor.fitnessdroid.ui.picker

import eu.lorbedor.fitnessdroid.data.local.CachedMuscleGroup

// Default content type of the muscle group items: null for every item.
object GroupItemsNullContentType : (CachedMuscleGroup) -> Any? {
    /**
     * Same value for every group, so all items count as one content type.
     */
    override fun invoke(item: CachedMuscleGroup): Any? = null
}
