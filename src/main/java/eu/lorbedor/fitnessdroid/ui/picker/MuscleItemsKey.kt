/*
 * Gives the key of the muscle at a list index by applying key to items[index].
 */
package eu.lorbedor.fitnessdroid.ui.picker

import eu.lorbedor.fitnessdroid.data.local.CachedMuscle

class MuscleItemsKey(
    private val key: (CachedMuscle) -> Any,
    private val items: List<CachedMuscle>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
