/*
 * One parsed history set; only order and isWarmup are non-null.
 */
package eu.lorbedor.fitnessdroid.data

data class HistorySet(val order: Int, val weight: Double?, val reps: Int?, val distanceMeters: Double?, val durationSeconds: Int?, val rpe: Double?, val isWarmup: Boolean)
