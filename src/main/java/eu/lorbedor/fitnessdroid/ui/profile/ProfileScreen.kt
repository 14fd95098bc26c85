/*
 * Renders the profile screen: account details, current body weight with a short measurement
 * history, a settings card and a logout button. ProfileScreen collects three flows from
 * ProfileViewModel and keeps two pieces of local UI state that decide which WeightDialog is shown:
 * a flag for adding a weight and a nullable measurement being edited. WeightDialog keeps its form
 * as text and parses it when the user saves. It returns the weight, a noon-UTC ISO timestamp and
 * optional composition percentages through onSave, and the caller then closes the dialog. Date
 * selection goes through a nested DatePickerDialog that converts between LocalDate and UTC epoch
 * millis.
 */
package eu.lorbedor.fitnessdroid.ui.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MonitorWeight
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import eu.lorbedor.fitnessdroid.data.BodyMeasurement
import eu.lorbedor.fitnessdroid.ui.common.compact
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Reads state from the view model and forwards every change (add, update, delete, logout) back to
 * it, so no data is changed locally here.
 */
@Composable
fun ProfileScreen(
    onOpenSettings: () -> Unit,
    model: ProfileViewModel = viewModel(factory = ProfileViewModel.Factory),
) {
    // profile can be null, for example before it has loaded, so every read below uses safe calls
    // with a placeholder.
    val profile by model.profile.collectAsStateWithLifecycle()
    val measurements by model.measurements.collectAsStateWithLifecycle()
    val message by model.message.collectAsStateWithLifecycle()

    // A non-null value opens the edit dialog for that measurement.
    var showAddWeight by remember { mutableStateOf(false) }
    var editTarget by remember { mutableStateOf<BodyMeasurement?>(null) }

    // The add dialog is prefilled with the current body weight and today's date, with composition
    // fields empty; saving and dismissing both reset the flag, which removes the dialog and its
    // remembered form state.
    if (showAddWeight) {
        WeightDialog(
            title = "Uppdatera kroppsvikt",
            weight = profile?.bodyWeightKg,
            date = LocalDate.now(),
            muscle = null,
            fat = null,
            water = null,
            onSave = { w, d, m, f, h ->
                model.addWeight(w, d, m, f, h)
                showAddWeight = false
            },
            onDismiss = { showAddWeight = false },
        )
    }

    // The stored date's first ten characters are parsed as an ISO date; if that fails the dialog
    // still opens with today. Clearing editTarget after save, delete or dismiss drops the dialog,
    // so the next row tapped starts with fresh remembered fields instead of stale ones.
    editTarget?.let { m ->
        WeightDialog(
            title = "Rätta mätning",
            weight = m.weightKg,
            date = runCatching { LocalDate.parse(m.date.take(10)) }.getOrDefault(LocalDate.now()),
            muscle = m.musclePercent,
            fat = m.fatPercent,
            water = m.waterPercent,
            onSave = { w, d, msl, fat, h ->
                model.updateMeasurement(m.id, w, d, msl, fat, h)
                editTarget = null
            },
            onDismiss = { editTarget = null },
            onDelete = {
                model.deleteMeasurement(m.id)
                editTarget = null
            },
        )
    }

    // verticalScroll comes before padding, so the padding scrolls along with the content.
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("Profil", style = MaterialTheme.typography.headlineSmall)

        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Shows an ellipsis until the profile arrives; the optional name and e-mail rows
                // are left out entirely when null.
                ProfileRow("Användarnamn", profile?.username ?: "…")
                profile?.displayName?.let { ProfileRow("Namn", it) }
                profile?.email?.let { ProfileRow("E-post", it) }
            }
        }

        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.MonitorWeight, null, tint = MaterialTheme.colorScheme.primary)
                    Column(Modifier.weight(1f).padding(start = 10.dp)) {
                        Text("Kroppsvikt", style = MaterialTheme.typography.titleSmall)
                        // Falls back to "Inte satt" when no body weight is set.
                        Text(
                            profile?.bodyWeightKg?.let { "${it.compact()} kg" } ?: "Inte satt",
                            style = MaterialTheme.typography.headlineSmall,
                        )
                    }
                    Button(onClick = { showAddWeight = true }) { Text("Uppdatera vikt") }
                }

                // Any message exposed by the model appears under the weight row; null shows
                // nothing.
                message?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }

                // History (tap a row to edit).
                if (measurements.isNotEmpty()) {
                    Text("Historik (tryck för att rätta)", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // Only the first eight measurements are listed, in whatever order the model
                    // supplies; tapping a row sets editTarget and so opens the edit dialog.
                    measurements.take(8).forEach { m ->
                        Row(
                            Modifier.fillMaxWidth().clickable { editTarget = m }.padding(vertical = 4.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            Text(m.date.take(10), Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                            // Only fields that are present contribute, so a measurement with
                            // muscle and fat but no water gives two parts joined by " · "; with
                            // none the string is empty and the text is skipped.
                            val comp = listOfNotNull(
                                m.musclePercent?.let { "M ${it.compact()}%" },
                                m.fatPercent?.let { "F ${it.compact()}%" },
                                m.waterPercent?.let { "V ${it.compact()}%" },
                            ).joinToString(" · ")
                            if (comp.isNotEmpty()) {
                                Text(comp, Modifier.padding(end = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                            }
                            Text("${m.weightKg.compact()} kg", style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        }

        // The whole card is the click target for opening settings.
        Card(Modifier.fillMaxWidth().clickable(onClick = onOpenSettings)) {
            Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Settings, null, tint = MaterialTheme.colorScheme.primary)
                Column(Modifier.padding(start = 10.dp)) {
                    Text("Integrationer", style = MaterialTheme.typography.titleSmall)
                    Text("Garmin, Ultrahuman, Oura", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }

        // Logout is delegated to the model; this screen performs no navigation itself.
        TextButton(onClick = model::logout) { Text("Logga ut") }
    }
}

@Composable
private fun ProfileRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Text(label, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value)
    }
}

/** Add or edit a body measurement (weight plus optional body composition). */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun WeightDialog(
    title: String,
    weight: Double?,
    date: LocalDate,
    muscle: Double?,
    fat: Double?,
    water: Double?,
    onSave: (weightKg: Double, dateIso: String, muscle: Double?, fat: Double?, water: Double?) -> Unit,
    onDismiss: () -> Unit,
    onDelete: (() -> Unit)? = null,
) {
    // Drops a trailing ".0" for whole numbers so 80.0 shows as "80" while 80.5 stays "80.5"; null
    // becomes an empty field.
    fun fmt(d: Double?) = if (d == null) "" else if (d % 1.0 == 0.0) d.toInt().toString() else d.toString()
    // Accepts a comma as decimal separator, so " 21,5 " parses to 21.5; blank or unparseable text
    // yields null, which is how an optional percentage is cleared.
    fun pct(s: String): Double? = s.trim().replace(',', '.').toDoubleOrNull()
    // These are initialised once from the parameters on first composition; later changes to the
    // parameters do not reach the fields.
    var weightText by remember { mutableStateOf(fmt(weight)) }
    var muscleText by remember { mutableStateOf(fmt(muscle)) }
    var fatText by remember { mutableStateOf(fmt(fat)) }
    var waterText by remember { mutableStateOf(fmt(water)) }
    var pickDate by remember { mutableStateOf(false) }
    var selectedDate by remember { mutableStateOf(date) }

    // Recomputed on every recomposition from the current text, using the same comma handling as
    // pct, and drives whether Save is enabled.
    val kg = weightText.trim().replace(',', '.').toDoubleOrNull()
    if (pickDate) {
        // The picker works in UTC millis; converting at UTC start of day here and back with UTC in
        // the confirm handler keeps the same calendar date regardless of the device time zone.
        val pickerState = rememberDatePickerState(
            initialSelectedDateMillis = selectedDate.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
        )
        // Shown on top of the AlertDialog; cancelling or dismissing leaves selectedDate unchanged.
        DatePickerDialog(
            onDismissRequest = { pickDate = false },
            confirmButton = {
                TextButton(onClick = {
                    pickerState.selectedDateMillis?.let {
                        // Only applied when the picker has a selection; with none, OK just closes
                        // and keeps the previous date.
                        selectedDate = java.time.Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate()
                    }
                    pickDate = false
                }) { Text("OK") }
            },
            dismissButton = { TextButton(onClick = { pickDate = false }) { Text("Avbryt") } },
        ) { DatePicker(state = pickerState) }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = weightText,
                    onValueChange = { weightText = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Kroppsvikt (kg)") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                )
                FilledTonalButton(onClick = { pickDate = true }, modifier = Modifier.fillMaxWidth()) {
                    // The date is formatted with a Swedish locale, day, abbreviated month and
                    // year, so month names follow Swedish conventions.
                    Text(selectedDate.format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.forLanguageTag("sv-SE"))))
                }
                Text("Kroppssammansättning (valfritt)", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    OutlinedTextField(value = muscleText, onValueChange = { muscleText = it }, modifier = Modifier.weight(1f), label = { Text("Muskler %") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true)
                    OutlinedTextField(value = fatText, onValueChange = { fatText = it }, modifier = Modifier.weight(1f), label = { Text("Fett %") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true)
                }
                OutlinedTextField(value = waterText, onValueChange = { waterText = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Vatten %") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true)
                // The delete button only appears when onDelete is supplied, which the caller does
                // only in edit mode.
                onDelete?.let { del -> TextButton(onClick = del) { Text("Radera mätningen") } }
            }
        },
        confirmButton = {
            Button(
                enabled = kg != null && kg > 0,
                onClick = {
                    if (kg != null) {
                        // Saving at noon UTC and emitting Instant's ISO-8601 form means the first
                        // ten characters are the selected date, which is exactly what the history
                        // row and the edit dialog read back.
                        val iso = selectedDate.atTime(12, 0).atOffset(ZoneOffset.UTC).toInstant().toString()
                        // Invalid percentage text becomes null rather than blocking the save, so
                        // only the weight must be valid.
                        onSave(kg, iso, pct(muscleText), pct(fatText), pct(waterText))
                    }
                },
            ) { Text("Spara") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Avbryt") } },
    )
}
