package eu.lorbedor.fitnessdroid.ui

import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import eu.lorbedor.fitnessdroid.MainActivity
import eu.lorbedor.fitnessdroid.StubServerTest
import org.junit.After
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Drives the app from MainActivity against the stand-in server. */
@Config(qualifiers = "xlarge")
abstract class AppTest : StubServerTest() {
    @get:Rule val compose = createEmptyComposeRule()
    private var scenario: ActivityScenario<MainActivity>? = null

    protected fun launch() { scenario = ActivityScenario.launch(MainActivity::class.java) }

    @After fun closeActivity() { scenario?.close() }

    /** Waits for a node with [text] to appear, then returns it. */
    protected fun await(text: String, substring: Boolean = false, seconds: Long = 10): SemanticsNodeInteraction {
        compose.waitUntil(seconds * 1000) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
        return compose.onNodeWithText(text, substring)
    }

    /** Waits for [condition], letting the main thread run in between. */
    protected fun until(condition: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /** Taps the node with [text], scrolled into view first where it sits in a scrolling column. */
    protected fun tap(text: String, substring: Boolean = false) =
        await(text, substring).apply { runCatching { performScrollTo() } }.performClick()

    protected fun back() = compose.onNode(hasContentDescription("Tillbaka")).performClick()

    /** Scrolls the screen's lazy list until a node with [text] is composed. */
    protected fun scrollTo(text: String) = compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText(text))
}
