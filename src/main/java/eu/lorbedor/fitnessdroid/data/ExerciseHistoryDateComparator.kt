package eu.lorbedor.fitnessdroid.data

/**
 * Swaps the arguments, so the greatest date sorts first.
 */
class ExerciseHistoryDateComparator : Comparator<ExerciseHistoryEntry> {
  override fun compare(a: ExerciseHistoryEntry, b: ExerciseHistoryEntry): Int = compareValues(b.date, a.date)
}
