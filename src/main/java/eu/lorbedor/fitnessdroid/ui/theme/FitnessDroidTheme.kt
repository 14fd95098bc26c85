/*
 * Defines a light and a dark Material 3 colour scheme, plus a theme wrapper that picks one of
 * them. Only the roles listed are set; every other role keeps the default of `lightColorScheme` or
 * `darkColorScheme`.
 */
package eu.lorbedor.fitnessdroid.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val LightColors = lightColorScheme(
    primary = Color(0xFF2E7D32),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFB9F0B4),
    onPrimaryContainer = Color(0xFF002204),
    secondary = Color(0xFF52634F),
    tertiary = Color(0xFF38656A),
    error = Color(0xFFBA1A1A),
)

private val DarkColors = darkColorScheme(
    primary = Color(0xFF9DD49A),
    onPrimary = Color(0xFF00390B),
    primaryContainer = Color(0xFF145218),
    onPrimaryContainer = Color(0xFFB9F0B4),
    secondary = Color(0xFFB9CCB4),
    tertiary = Color(0xFFA0CFD4),
    error = Color(0xFFFFB4AB),
)

/** The app's Material 3 theme, light or dark with the system. */
@Composable
fun FitnessDroidTheme(darkTheme: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    // `darkTheme` defaults to the system setting, so a caller passes it only to force one mode.
    MaterialTheme(colorScheme = if (darkTheme) DarkColors else LightColors, content = content)
}
