/*
 * Adapts a String callback by forwarding each URL to SettingsViewModel.onApiUrlChange.
 */
package eu.lorbedor.fitnessdroid.ui.settings

internal class ApiUrlChangeHandler(
    private val viewModel: SettingsViewModel,
) : (String) -> Unit {
    override fun invoke(url: String) {
        viewModel.onApiUrlChange(url)
    }
}
