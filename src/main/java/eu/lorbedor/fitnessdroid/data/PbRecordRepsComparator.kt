package eu.lorbedor.fitnessdroid.data

class PbRecordRepsComparator : Comparator<PbRecord> {
  /**
   * Ascending by reps, so the fewest reps sort first.
   */
  override fun compare(a: PbRecord, b: PbRecord): Int = compareValues(a.reps, b.reps)
}
