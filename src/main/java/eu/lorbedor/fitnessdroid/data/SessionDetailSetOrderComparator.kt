package eu.lorbedor.fitnessdroid.data

class SessionDetailSetOrderComparator<T> : Comparator<T> {
  /**
   * Ascending by order, so the lowest order sorts first; other element types throw
   * ClassCastException.
   */
  override fun compare(a: T, b: T): Int = compareValues((a as HistorySet).order, (b as HistorySet).order)
}
