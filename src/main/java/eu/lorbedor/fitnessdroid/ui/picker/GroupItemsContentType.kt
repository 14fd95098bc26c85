/*
 * Gives the content type of the muscle group at a list index by applying contentType to
 * items[index].
 */
package eu.lorbedor.fitnessdroid.ui.picker

import eu.lorbedor.fitnessdroid.data.local.CachedMuscleGroup

class GroupItemsContentType(
    private val contentType: (CachedMuscleGroup) -> Any?,
    private val items: List<CachedMuscleGroup>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
