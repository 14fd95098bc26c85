package eu.lorbedor.fitnessdroid.data

class PbEntryNameComparator<T> : Comparator<T> {
  /**
   * String comparison is case-sensitive, so "Squat" sorts before "bench".
   */
  override fun compare(a: T, b: T): Int = compareValues((a as PbEntry).exerciseName, (b as PbEntry).exerciseName)
}
