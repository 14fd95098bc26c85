/*
 * Adapts a Boolean callback, passing each toggle value to SettingsViewModel.setAutoRelogin.
 */
package eu.lorbedor.fitnessdroid.ui.settings

internal class AutoReloginSetter(
    private val viewModel: SettingsViewModel,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setAutoRelogin(enabled)
    }
}
