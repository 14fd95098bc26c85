/*
 * Covers the start screen and the login form: a spinner while an expired session is being checked,
 * the enabled state of the login button, the failure message, and logout clearing the saved
 * credentials. The first test swaps the API address for a local socket that accepts connections
 * but never replies, so the check stays in flight until the test closes it.
 */
package eu.lorbedor.fitnessdroid.ui

import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import eu.lorbedor.fitnessdroid.data.AuthState
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartAndLoginTest : AppTest() {
    /**
     * Finds a text field by its label or its current text.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    @Test fun startShowsASpinnerWhileTheSessionIsRestoredThenLogin() {
        // A server that holds the validation call until the test lets go; the stored token has expired.
        val hanging = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        // Collected so the sockets can be closed later, and guarded because the accept thread adds
        // to it.
        val accepted = mutableListOf<Socket>()
        // Port 0 gives a free port. runCatching ends the loop when closing the server socket makes
        // accept throw, and the daemon flag keeps the thread from holding up the JVM.
        thread(isDaemon = true) { runCatching { while (true) hanging.accept().let { synchronized(accepted) { accepted += it } } } }
        runBlocking {
            // An expiry 1 ms in the past makes startup validate the session instead of using it.
            c.tokenStore.saveSession("anna", "s", "t", "r", System.currentTimeMillis() - 1)
            c.tokenStore.saveApiUrl("http://127.0.0.1:${hanging.localPort}/graphql")
        }
        launch()
        compose.waitUntil(5_000) { synchronized(accepted) { accepted.isNotEmpty() } }
        // The spinner is an indeterminate progress bar.
        compose.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).assertExists()
        hanging.close()
        synchronized(accepted) { accepted.forEach { it.close() } }
        // Closing the sockets fails the call, so the login form appears with its button disabled
        // while the fields are empty.
        await("Logga in").assertIsNotEnabled()
    }

    @Test fun loginNeedsEveryFieldAndShowsWhyItFailed() {
        launch()
        await("Logga in").assertIsNotEnabled()
        await(server.apiUrl)
        field("Användarnamn").performTextInput("anna")
        // The button needs both fields: with only a user name it stays disabled.
        compose.onNode(hasText("Logga in")).assertIsNotEnabled()
        field("Lösenord").performTextInput("fel")
        compose.onNode(hasText("Logga in")).assertIsEnabled()
        tap("Logga in")
        await("Fel användarnamn eller lösenord")
        field("Lösenord").performTextClearance()
        field("Lösenord").performTextInput("styrka123")
        tap("Logga in")
        await("Hej ", substring = true)
        assertEquals(AuthState.LoggedIn("anna"), c.authRepository.state.value)
    }

    @Test fun aRestartStaysLoggedInAndLogoutReturnsToLogin() {
        login()
        launch()
        await("Hej ", substring = true)
        tap("Profil")
        tap("Logga ut")
        await("Logga in")
        // Logging out leaves nothing in credentialStore.
        runBlocking { assertNull(c.credentialStore.load()) }
    }
}
