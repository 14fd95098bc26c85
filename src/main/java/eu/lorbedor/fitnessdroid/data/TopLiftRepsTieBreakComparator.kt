package eu.lorbedor.fitnessdroid.data

class TopLiftRepsTieBreakComparator<T>(private val thenByDescending: Comparator<T>) : Comparator<T> {
  override fun compare(a: T, b: T): Int {
    var result = thenByDescending.compare(a, b)
    // Only on a tie in the wrapped comparator: more reps first, with missing reps counted as 0.
    if (result == 0) result = compareValues((b as TopLift).reps ?: 0, (a as TopLift).reps ?: 0)
    return result
  }
}
