package eu.lorbedor.fitnessdroid.ui.common

/**
 * Represents one row in the calorie detail breakdown.
 *
 * @param name The exercise name.
 * @param metValue The MET value, or null if unknown.
 * @param seconds Seconds attributed to this row.
 * @param kcal Kilocalories attributed to this row, or null if unknown.
 */
data class CalorieRow(
    val name: String,
    val metValue: Double?,
    val seconds: Int,
    val kcal: Double?,
)
