package eu.lorbedor.fitnessdroid.data

/**
 * Swaps the arguments, so the heaviest weight sorts first.
 */
class ExerciseHistoryWeightComparator : Comparator<TopLift> {
  override fun compare(a: TopLift, b: TopLift): Int = compareValues(b.weight, a.weight)
}
