/*
 * Shows a "Terminer" text button whose click only sets the caller's confirmation flag to true; the
 * caller reacts to that flag.
 */
package eu.lorbedor.fitnessdroid.ui.session

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun RowScope.ConfirmCompleteButton(confirmComplete: MutableState<Boolean>) {
    TextButton(onClick = { confirmComplete.value = true }) { Text("Terminer") }
}
