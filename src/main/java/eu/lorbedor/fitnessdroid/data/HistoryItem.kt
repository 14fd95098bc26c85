/*
 * Summary row for one completed session; calories and duration may be null.
 */
package eu.lorbedor.fitnessdroid.data

data class HistoryItem(val id: Int, val name: String, val date: String, val exerciseCount: Int, val setCount: Int, val volumeKg: Double, val calories: Double?, val durationMinutes: Int? = null)
