/*
 * Hosts the Compose UI. onCreate turns on edge-to-edge drawing, then sets FitnessDroidApp as the
 * content inside FitnessDroidTheme, so the theme covers the whole tree.
 */
package eu.lorbedor.fitnessdroid

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import eu.lorbedor.fitnessdroid.ui.FitnessDroidApp
import eu.lorbedor.fitnessdroid.ui.theme.FitnessDroidTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            FitnessDroidTheme {
                FitnessDroidApp()
            }
        }
    }
}
