/*
 * Pairs a route string with a text label and an icon vector.
 */
package eu.lorbedor.fitnessdroid.ui

import androidx.compose.ui.graphics.vector.ImageVector

data class TabItem(val route: String, val label: String, val icon: ImageVector)
