package eu.lorbedor.fitnessdroid.data

class PbRecordRepsComparator<T> : Comparator<T> {
  /**
   * Ascending by reps, so the fewest reps sort first; other element types throw
   * ClassCastException.
   */
  override fun compare(a: T, b: T): Int = compareValues((a as PbRecord).reps, (b as PbRecord).reps)
}
