/*
 * Composable save button whose click calls SettingsViewModel.saveApiUrl, with saveApiUrlButtonText
 * as its content, usable wherever a composable slot lambda is expected.
 */
package eu.lorbedor.fitnessdroid.ui.settings

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

internal class SaveButtonContent(
    private val viewModel: SettingsViewModel,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        TextButton(
            onClick = viewModel::saveApiUrl,
            content = saveApiUrlButtonText
        )
    }
}
