/*
 * Pairs a display label with a function that reads an optional number from a BodyMeasurement.
 */
package eu.lorbedor.fitnessdroid.ui.stats

import eu.lorbedor.fitnessdroid.data.BodyMeasurement

data class CompPart(val label: String, val value: (BodyMeasurement) -> Double?)
