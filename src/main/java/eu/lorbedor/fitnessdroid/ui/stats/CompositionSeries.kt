package eu.lorbedor.fitnessdroid.ui.stats

import androidx.compose.ui.graphics.Color

/**
 * One coloured curve whose values are read by each measurement's list index; null entries are
 * skipped when drawing.
 */
data class CompositionSeries(val label: String, val color: Color, val values: List<Double?>)
