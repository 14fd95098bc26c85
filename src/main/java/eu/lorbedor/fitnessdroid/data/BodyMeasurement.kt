/*
 * One body reading: weight is always set, and the percentages may be null.
 */
package eu.lorbedor.fitnessdroid.data

data class BodyMeasurement(
    val id: String,
    val date: String,
    val weightKg: Double,
    val musclePercent: Double?,
    val fatPercent: Double?,
    val waterPercent: Double?
)
