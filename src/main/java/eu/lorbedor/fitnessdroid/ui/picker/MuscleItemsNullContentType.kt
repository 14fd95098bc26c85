package eu.lorbedor.fitnessdroid.ui.picker

import eu.lorbedor.fitnessdroid.data.local.CachedMuscle

// Default content type of the muscle items: null for every item.
object MuscleItemsNullContentType : (CachedMuscle) -> Any? {
    /**
     * Same value for every muscle, so all items count as one content type.
     */
    override fun invoke(item: CachedMuscle): Any? = null
}
