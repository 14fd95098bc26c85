package eu.lorbedor.fitnessdroid.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Label of the new custom bar field. */
internal val settingsLambda4: @Composable () -> Unit = { Text("Ny stångvikt (kg)") }

/** Text of the button that adds a custom bar. */
internal val settingsLambda5: @Composable RowScope.() -> Unit = { Text("Lägg till") }

/** Text of the button that saves the API URL. */
internal val settingsLambda7: @Composable RowScope.() -> Unit = { Text("Spara adress") }
