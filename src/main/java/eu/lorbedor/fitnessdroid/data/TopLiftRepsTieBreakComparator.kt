/*
 * Wraps a comparator and, on ties, puts more reps first, counting null reps as 0.
 */
package eu.lorbedor.fitnessdroid.data

class TopLiftRepsTieBreakComparator(private val thenByDescending: Comparator<TopLift>) : Comparator<TopLift> {
  override fun compare(a: TopLift, b: TopLift): Int {
    var result = thenByDescending.compare(a, b)
    if (result == 0) result = compareValues(b.reps ?: 0, a.reps ?: 0)
    return result
  }
}
