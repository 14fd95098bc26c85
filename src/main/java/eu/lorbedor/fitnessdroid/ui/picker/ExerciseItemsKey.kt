/*
 * Turns a per-row key function into an index-based one by reading items at that index.
 */
package eu.lorbedor.fitnessdroid.ui.picker

class ExerciseItemsKey(
    private val key: (ExerciseRow) -> Any,
    private val items: List<ExerciseRow>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
