/*
 * Renders the custom bar-weight editor as three stacked parts: a horizontal row with one
 * CustomBarItem per entry in the current settings' customBarWeights, then a text field with a
 * button for adding a new weight, then a fixed hint text. The row reads settings.value during
 * composition, so it recomposes whenever that State changes. Adding a weight goes only through
 * viewModel.addCustomBar, and the displayed list changes only through the settings State.
 */
package eu.lorbedor.fitnessdroid.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import eu.lorbedor.fitnessdroid.data.AppSettings

internal class SettingsCustomBarContent(
    private val settings: State<AppSettings>,
    private val viewModel: SettingsViewModel,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Items are generated by index, so CustomBarItem gets the position and the settings
            // State rather than the weight value itself.
            items(settings.value.customBarWeights.size) {
                CustomBarItem(viewModel, settings, it)
            }
        }
        // The draft input lives in remember, so it survives recomposition but is reset when this
        // content leaves composition.
        var newBar by remember { mutableStateOf("") }
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            OutlinedTextField(
                value = newBar,
                onValueChange = { newBar = it },
                modifier = Modifier.weight(1f),
                singleLine = true,
                label = newBarWeightLabel,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            )
            FilledTonalButton(
                onClick = {
                    // Accept both comma and dot as decimal separator
                    newBar.trim().replace(',', '.').toDoubleOrNull()?.let {
                        // Example: the input " 2,5 " is trimmed and becomes "2.5", which parses to
                        // 2.5 and is added; text like "abc" yields null, so nothing is added.
                        viewModel.addCustomBar(it)
                        // The field is cleared only after a successful parse, so invalid input
                        // stays visible for correction.
                        newBar = ""
                    }
                },
                content = addBarButtonText,
            )
        }
        // Static hint shown below the editor regardless of state.
        Text(
            "Snabbvalen 20 kg och utan stång finns alltid i kalkylatorn.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 12.dp),
        )
    }
}
