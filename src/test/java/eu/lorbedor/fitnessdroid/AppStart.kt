/*
 * Launches MainActivity under Robolectric against a StubServer and records the first screen once
 * the login text appears. The server is opened first and closed last through `use`, around the
 * activity scenario, so the app can reach it for the whole run. The screenshot and the unmerged
 * semantics tree are both written under `target/start` and printed.
 */
package eu.lorbedor.fitnessdroid

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import eu.lorbedor.fitnessdroid.stub.StubServer
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start here (README): the stand-in server and MainActivity under Robolectric, the host.
 * Leaves the first screen as target/start/first-screen.png and its text as first-screen.txt.
 * Left out of the test suite; run with `mvn -B test -Dtest=AppStart` (`-Dstub.port=…`, default 8080).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-hdpi")
class AppStart {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        // The `stub.port` system property picks the port. A value that is not a number makes
        // `toInt` throw before anything starts.
        StubServer(port = System.getProperty("stub.port", "8080").toInt()).use { server ->
            println("Stand-in server: ${server.apiUrl} (user anna, password styrka123)")
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                compose.waitUntil(10_000) { compose.onAllNodes(hasText("Logga in")).fetchSemanticsNodes().isNotEmpty() }
                val out = File("target/start").apply { mkdirs() }
                scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    // The bitmap takes the decor view's laid-out size, which the configured
                    // qualifiers set. NATIVE graphics mode is what lets `draw` produce real
                    // pixels.
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    File(out, "first-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
                // `Int.MAX_VALUE` as the depth prints the whole unmerged tree without cutting it
                // off.
                val text = compose.onRoot(useUnmergedTree = true).printToString(Int.MAX_VALUE)
                File(out, "first-screen.txt").writeText(text)
                println(text)
            }
        }
    }
}
