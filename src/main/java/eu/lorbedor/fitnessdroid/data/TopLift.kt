/*
 * Holds a lift's date and weight; reps may be null.
 */
package eu.lorbedor.fitnessdroid.data

data class TopLift(
    val date: String,
    val weight: Double,
    val reps: Int?,
)
