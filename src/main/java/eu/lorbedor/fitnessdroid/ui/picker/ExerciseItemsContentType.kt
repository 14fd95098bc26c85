/*
 * Adapts a per-row content type function to the index-based form by looking each index up in
 * items.
 */
package eu.lorbedor.fitnessdroid.ui.picker

class ExerciseItemsContentType(
    private val contentType: (ExerciseRow) -> Any?,
    private val items: List<ExerciseRow>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
