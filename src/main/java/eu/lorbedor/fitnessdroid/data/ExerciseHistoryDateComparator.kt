package eu.lorbedor.fitnessdroid.data

/**
 * Swaps the arguments, so the greatest date sorts first; other element types throw
 * ClassCastException.
 */
class ExerciseHistoryDateComparator<T> : Comparator<T> {
  override fun compare(a: T, b: T): Int = compareValues((b as ExerciseHistoryEntry).date, (a as ExerciseHistoryEntry).date)
}
