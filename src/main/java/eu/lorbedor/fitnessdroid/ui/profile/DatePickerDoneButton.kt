/*
 * Writes the picker's selection into the caller's date state and hides the picker by clearing the
 * shared visibility flag, so both states must be owned by the calling screen.
 */
package eu.lorbedor.fitnessdroid.ui.profile

import androidx.compose.material3.DatePickerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

// Confirms the picked date (interpreted as UTC) and closes the date picker.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DatePickerDoneButton(
    dateState: DatePickerState, date: MutableState<LocalDate>,
    showDatePicker: MutableState<Boolean>
) {
    TextButton(
        onClick = {
            dateState.selectedDateMillis?.let {
                // The picker's millis are read in UTC, so 0 becomes 1970-01-01 whatever the device
                // zone.
                date.value = Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate()
            }
            showDatePicker.value = false
        },
        content = { Text("OK") },
    )
}
