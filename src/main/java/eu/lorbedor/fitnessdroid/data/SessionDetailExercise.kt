/*
 * Groups the logged sets of one named exercise within a SessionDetail.
 */
package eu.lorbedor.fitnessdroid.data

data class SessionDetailExercise(val name: String, val sets: List<HistorySet>)
