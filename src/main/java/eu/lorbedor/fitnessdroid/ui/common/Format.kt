package eu.lorbedor.fitnessdroid.ui.common

import eu.lorbedor.fitnessdroid.data.HistorySet

/** Render 60.0 as "60", 62.5 as "62.5", 21.25 as "21.25". */
fun Double.compact(): String =
    if (this % 1.0 == 0.0) toInt().toString() else "%.2f".format(this).trimEnd('0').trimEnd('.', ',')

/**
 * One-line representation of a logged set: "60 kg × 10 · 30s · 50 m · RPE 7 · uppvärmning".
 * Parts are omitted when their fields are null/false.
 */
fun HistorySet.describe(): String = buildString {
    weight?.let { append("${it.compact()} kg") }
    // isNotEmpty() checks the text built so far: after a weight this gives "60 kg × 10", and with
    // no weight it gives "10 reps".
    reps?.let { append(if (isNotEmpty()) " × $it" else "$it reps") }
    durationSeconds?.let { append(if (isNotEmpty()) " · ${it}s" else "${it}s") }
    distanceMeters?.let { append(if (isNotEmpty()) " · ${it.compact()} m" else "${it.compact()} m") }
    rpe?.let { append(if (isNotEmpty()) " · RPE ${it.compact()}" else "RPE ${it.compact()}") }
    if (isWarmup) append(if (isNotEmpty()) " · uppvärmning" else "uppvärmning")
}
