/*
 * Sorts PbEntry ascending by exercise name, using String natural order.
 */
package eu.lorbedor.fitnessdroid.data

class PbEntryNameComparator : Comparator<PbEntry> {
  override fun compare(a: PbEntry, b: PbEntry): Int = compareValues(a.exerciseName, b.exerciseName)
}
