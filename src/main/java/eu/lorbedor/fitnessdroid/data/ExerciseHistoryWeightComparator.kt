package eu.lorbedor.fitnessdroid.data

/**
 * Swaps the arguments, so the heaviest weight sorts first; non-TopLift elements throw
 * ClassCastException.
 */
class ExerciseHistoryWeightComparator<T> : Comparator<T> {
  override fun compare(a: T, b: T): Int = compareValues((b as TopLift).weight, (a as TopLift).weight)
}
