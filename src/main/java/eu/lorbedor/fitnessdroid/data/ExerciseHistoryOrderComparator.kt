package eu.lorbedor.fitnessdroid.data

class ExerciseHistoryOrderComparator : Comparator<HistorySet> {
  /**
   * Ascending by order, so the lowest order sorts first.
   */
  override fun compare(a: HistorySet, b: HistorySet): Int = compareValues(a.order, b.order)
}
