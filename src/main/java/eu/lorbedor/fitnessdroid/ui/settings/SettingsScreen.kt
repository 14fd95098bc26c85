/*
 * Shows the settings screen and sends each change straight to SettingsViewModel through its
 * setters. Rest timer style, end-of-rest alert and weight step are single choices drawn as filter
 * chips by Choices. The default rest moves in 15-second steps. Custom bars, auto re-login, the API
 * address field and the save button are built by helper classes that receive the model. Settings
 * and apiUrl are collected as lifecycle-aware state, so the screen redraws when either flow emits.
 */
package eu.lorbedor.fitnessdroid.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import eu.lorbedor.fitnessdroid.data.AppSettings
import eu.lorbedor.fitnessdroid.data.RestAlert
import eu.lorbedor.fitnessdroid.data.RestTimerStyle
import eu.lorbedor.fitnessdroid.ui.common.compact

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(onBack: () -> Unit, model: SettingsViewModel = viewModel(factory = SettingsViewModel.Factory)) {
    // The State itself is kept, not only its value, because the custom-bar content receives it and
    // CustomBarItem reads the current list through it.
    val settingsState = model.settings.collectAsStateWithLifecycle()
    val settings = settingsState.value
    val apiUrl by model.apiUrl.collectAsStateWithLifecycle()
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Inställningar") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Tillbaka") } },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState())) {
            Section("Vilotimer")
            // Choices marks the option equal to the current setting, so a stored value that is not
            // in the list leaves no chip selected.
            Choices(listOf(RestTimerStyle.FULLSCREEN to "Helskärm", RestTimerStyle.BANNER to "Banner"), settings.restTimerStyle) { model.setStyle(it) }
            Section("Signal när vilan är slut")
            Choices(
                listOf(RestAlert.SOUND to "Ljud", RestAlert.VIBRATE to "Vibration", RestAlert.VISUAL to "Bara visuellt", RestAlert.NONE to "Ingen"),
                settings.restAlert,
            ) { model.setAlert(it) }
            Section("Standardvila")
            Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                // Only ±15 is sent; any bounds on the default rest are up to adjustRestSeconds.
                IconButton(onClick = { model.adjustRestSeconds(-15) }) { Icon(Icons.Default.Remove, contentDescription = "Kortare vila") }
                Text("${settings.defaultRestSeconds} s", style = MaterialTheme.typography.titleMedium)
                IconButton(onClick = { model.adjustRestSeconds(15) }) { Icon(Icons.Default.Add, contentDescription = "Längre vila") }
            }
            Section("Viktsteg")
            // Steps are compared as doubles by equality, so 2.5 is selected only when the stored
            // step is exactly 2.5.
            Choices(listOf(1.0, 1.25, 2.5, 5.0).map { it to "${it.compact()} kg" }, settings.weightStep) { model.setWeightStep(it) }
            Section("Egna stänger")
            SettingsCustomBarContent(settingsState, model)()
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Logga in automatiskt igen", Modifier.weight(1f))
                Switch(checked = settings.autoRelogin, onCheckedChange = AutoReloginSetter(model))
            }
            Section("API-adress")
            // The field shows apiUrl from the model and edits go to the handler, so the text
            // changes only when the model's flow emits the new value.
            OutlinedTextField(
                apiUrl, ApiUrlChangeHandler(model), Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            )
            Row(Modifier.padding(horizontal = 8.dp)) { SaveButtonContent(model)() }
        }
    }
}

@Composable
private fun Section(title: String) {
    Text(title, Modifier.padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 4.dp), style = MaterialTheme.typography.titleSmall)
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun <T> Choices(options: List<Pair<T, String>>, selected: T, onSelect: (T) -> Unit) {
    FlowRow(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each option is one FilterChip. Tapping a chip that is already selected still calls
        // onSelect with its value.
        options.forEach { (value, label) -> FilterChip(selected = value == selected, onClick = { onSelect(value) }, label = { Text(label) }) }
    }
}

/** One custom bar weight as a chip that removes it. */
@Composable
internal fun CustomBarItem(viewModel: SettingsViewModel, settings: State<AppSettings>, index: Int) {
    // The index must fall inside customBarWeights of the current settings, or the list access
    // throws. Reading value here also recomposes the chip when the settings change.
    val weight = settings.value.customBarWeights[index]
    InputChip(
        selected = false,
        onClick = { viewModel.removeCustomBar(weight) },
        label = { Text("${weight.compact()} kg") },
        trailingIcon = { Icon(Icons.Default.Close, contentDescription = "Ta bort ${weight.compact()} kg") },
    )
}
