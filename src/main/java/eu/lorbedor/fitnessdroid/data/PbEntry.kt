/*
 * One exercise's personal bests as built in fetchStats, with records sorted by reps.
 */
package eu.lorbedor.fitnessdroid.data

data class PbEntry(val exerciseName: String, val records: List<PbRecord>)
