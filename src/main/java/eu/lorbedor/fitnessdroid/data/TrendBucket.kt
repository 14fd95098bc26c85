/*
 * Holds one labelled StatsBundle.trend point: its volume in kg and its session count.
 */
package eu.lorbedor.fitnessdroid.data

data class TrendBucket(
    val label: String,
    val volumeKg: Double,
    val sessionCount: Int,
)
