package eu.lorbedor.fitnessdroid.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Label of the new custom bar field. */
internal val newBarWeightLabel: @Composable () -> Unit = { Text("Ny stångvikt (kg)") }

/** Text of the button that adds a custom bar. */
internal val addBarButtonText: @Composable RowScope.() -> Unit = { Text("Lägg till") }

/** Text of the button that saves the API URL. */
internal val saveApiUrlButtonText: @Composable RowScope.() -> Unit = { Text("Spara adress") }
