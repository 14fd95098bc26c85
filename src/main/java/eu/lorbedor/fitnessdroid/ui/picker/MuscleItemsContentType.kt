/*
 * Gives the content type of the muscle at a list index by applying contentType to items[index].
 */
package eu.lorbedor.fitnessdroid.ui.picker

import eu.lorbedor.fitnessdroid.data.local.CachedMuscle

class MuscleItemsContentType(
    private val contentType: (CachedMuscle) -> Any?,
    private val items: List<CachedMuscle>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
