/*
 * Shows the chosen date as a text label by reading the shared mutable date state.
 */
package eu.lorbedor.fitnessdroid.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.time.LocalDate

@Composable
fun RowScope.DateLabel(
    date: MutableState<LocalDate>,
) {
    Text("Datum: ${date.value}")
}
