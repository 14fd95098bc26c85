/*
 * Pairs a rep count and a weight with a date, which is stored as plain text.
 */
package eu.lorbedor.fitnessdroid.data

data class PbRecord(
    val reps: Int,
    val weight: Double,
    val date: String,
)
