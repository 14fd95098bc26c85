/*
 * Gives the key of the muscle group at a list index by applying key to items[index].
 */
package eu.lorbedor.fitnessdroid.ui.picker

import eu.lorbedor.fitnessdroid.data.local.CachedMuscleGroup

class GroupItemsKey(
    private val key: (CachedMuscleGroup) -> Any,
    private val items: List<CachedMuscleGroup>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
