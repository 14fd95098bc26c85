/*
 * Tests AuthRepository against a StubServer: login with wrong and right passwords, logout, session
 * restore after a restart, offline restore, and bearer-token refresh with its fallbacks.
 * `restarted` builds a fresh repository on the container's stores to mimic a restart. Each test
 * then checks what survives in `tokenStore`, `credentialStore` and the server's session data.
 */
package eu.lorbedor.fitnessdroid.data

import eu.lorbedor.fitnessdroid.StubServerTest
import eu.lorbedor.fitnessdroid.stub.StubServer
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthTest : StubServerTest() {
    /** Tokens live one minute here, inside the app's two-minute refresh margin. */
    override fun startServer() = StubServer(tokenLifetime = Duration.ofMinutes(1))

    /**
     * The new repository shares the container's `tokenStore`, `graphQlClient`, `credentialStore`
     * and `settingsStore`. It starts from what those stores hold, not from the in-memory state of
     * `c.authRepository`.
     */
    private fun restarted() = AuthRepository(c.tokenStore, c.graphQlClient, c.credentialStore, c.settingsStore)

    @Test fun loginWithTheRightPasswordOnlyAndLogoutClearsCredentials() = runBlocking {
        // The inner `runBlocking` is needed because `assertThrows` takes a plain, non-suspending
        // block.
        val wrong = assertThrows(GraphQlException::class.java) { runBlocking { c.authRepository.login("anna", "fel", server.apiUrl) } }
        assertEquals(listOf("Fel användarnamn eller lösenord"), wrong.messages)
        assertNull(c.tokenStore.read().token)

        // The padded name logs in as anna and is stored trimmed, as the LoggedIn state and the
        // saved credentials below show.
        c.authRepository.login(" anna ", "styrka123", server.apiUrl)
        assertEquals(AuthState.LoggedIn("anna"), c.authRepository.state.value)
        assertEquals(CredentialStore.Credentials("anna", "styrka123"), c.credentialStore.load())
        val sessionId = c.tokenStore.read().sessionId!!

        c.authRepository.logout()
        assertEquals(AuthState.LoggedOut, c.authRepository.state.value)
        assertNull(c.credentialStore.load())
        assertNull(c.tokenStore.read().token)
        // Logout must also end the session on the server, so the test asks the server data
        // directly whether the old session id is still valid.
        assertEquals(false, server.data.validateSession(mapOf("sessionId" to sessionId))["isValid"])
    }

    @Test fun restoreKeepsAValidSessionAndReLogsInSilentlyWhenTheServerEndedIt() = runBlocking {
        login()
        val first = c.tokenStore.read().sessionId!!
        // A session the server still accepts is kept, so the session id after restore equals the
        // first one.
        restarted().also { it.restoreSession() }.let { assertEquals(AuthState.LoggedIn("anna"), it.state.value) }
        assertEquals(first, c.tokenStore.read().sessionId)

        // Ending the session on the server side forces the next restore to log in again with the
        // saved credentials, which yields a new session id.
        server.data.logout(mapOf("sessionId" to first))
        val auth = restarted()
        auth.restoreSession()
        assertEquals(AuthState.LoggedIn("anna"), auth.state.value)
        assertNotEquals(first, c.tokenStore.read().sessionId)
    }

    @Test fun offlineRestoreTrustsTheStoredExpiryOnly() = runBlocking {
        login()
        // Port 1 on loopback leaves the server unreachable, so restore must decide from stored
        // data alone.
        c.tokenStore.saveApiUrl("http://127.0.0.1:1/graphql")
        restarted().also { it.restoreSession() }.let { assertEquals(AuthState.LoggedIn("anna"), it.state.value) }

        val saved = c.tokenStore.read()
        // With the expiry one millisecond in the past and no server to ask, restore ends in
        // LoggedOut.
        c.tokenStore.updateTokens(saved.token!!, saved.refreshToken!!, System.currentTimeMillis() - 1)
        restarted().also { it.restoreSession() }.let { assertEquals(AuthState.LoggedOut, it.state.value) }
    }

    @Test fun bearerTokenRefreshesNearExpiryAndLogsOutWhenNothingWorks() = runBlocking {
        login()
        val before = c.tokenStore.read()
        // Because the token expires within the refresh margin, `bearerToken` refreshes at once.
        // Both the access token and the refresh token change, and the new token is stored.
        val token = c.authRepository.bearerToken()
        val after = c.tokenStore.read()
        assertNotEquals(before.token, token)
        assertEquals(token, after.token)
        assertNotEquals(before.refreshToken, after.refreshToken)
        assertTrue(server.data.authorized(token))

        // Clearing the credentials and ending the server session leaves neither a refresh nor a
        // re-login, so `bearerToken` throws and the local session is cleared.
        c.credentialStore.clear()
        server.data.logout(mapOf("sessionId" to after.sessionId))
        assertThrows(GraphQlException::class.java) { runBlocking { c.authRepository.bearerToken() } }
        assertEquals(AuthState.LoggedOut, c.authRepository.state.value)
        assertNull(c.tokenStore.read().token)
    }

    @Test fun bearerTokenFallsBackToSilentReLogin() = runBlocking {
        login()
        server.data.logout(mapOf("sessionId" to c.tokenStore.read().sessionId))
        // Credentials are still stored here, so `bearerToken` recovers by logging in again and
        // keeps them.
        val token = c.authRepository.bearerToken()
        assertTrue(server.data.authorized(token))
        assertNotNull(c.credentialStore.load())
    }
}
