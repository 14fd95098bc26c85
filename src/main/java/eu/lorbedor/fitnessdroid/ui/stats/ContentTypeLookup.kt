/*
 * Turns a per-entry content-type function into a lookup by index over a fixed entry list.
 */
package eu.lorbedor.fitnessdroid.ui.stats

import eu.lorbedor.fitnessdroid.data.PbEntry

class ContentTypeLookup(
    private val contentType: (PbEntry) -> Any?,
    private val items: List<PbEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
