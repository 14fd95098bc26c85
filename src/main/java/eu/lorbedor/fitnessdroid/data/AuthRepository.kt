package eu.lorbedor.fitnessdroid.data

import java.time.Instant
import java.time.OffsetDateTime
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class AuthRepository(
    private val store: TokenStore,
    private val client: GraphQlClient,
    private val credentials: CredentialStore,
    private val settings: SettingsStore,
) {
    /**
     * Starts as Restoring and stays there until restoreSession or login sets a final state.
     */
    private val _state = MutableStateFlow<AuthState>(AuthState.Restoring)
    val state: StateFlow<AuthState> = _state

    /**
     * Serialiserar token-förnyelsen så att samtidiga anrop inte förnyar med
     * samma refresh-token parallellt.
     */
    private val refreshMutex = Mutex()

    suspend fun login(username: String, password: String, apiUrl: String) {
        // The URL is saved before the request, so it stays stored even if the login fails.
        store.saveApiUrl(apiUrl.trim())
        val data = client.execute(
            LOGIN,
            buildJsonObject {
                // The username is trimmed but the password is sent exactly as typed.
                put("u", username.trim())
                put("p", password)
            },
        )
        val login = data["login"]?.jsonObject
            ?: throw GraphQlException(listOf("Oväntat svar vid inloggning"))
        val success = login["success"]?.jsonPrimitive?.booleanOrNull == true
        val token = login["token"]?.jsonPrimitive?.contentOrNullSafe()
        val refreshToken = login["refreshToken"]?.jsonPrimitive?.contentOrNullSafe()
        val sessionId = login["sessionId"]?.jsonPrimitive?.contentOrNullSafe()
        val expiration = login["expiration"]?.jsonPrimitive?.contentOrNullSafe()
        // Any missing token, refresh token or session id counts as a failed login, even if success
        // is true.
        if (!success || token == null || refreshToken == null || sessionId == null) {
            throw GraphQlException(listOf("Fel användarnamn eller lösenord"))
        }
        // Falls back to the trimmed typed name when the server sends no userName.
        val userName = login["userName"]?.jsonPrimitive?.contentOrNullSafe() ?: username.trim()
        store.saveSession(
            userName = userName,
            sessionId = sessionId,
            token = token,
            refreshToken = refreshToken,
            expirationEpochMs = parseExpiration(expiration),
        )
        // Spara uppgifterna bara om automatisk omloggning är påslagen. Fel vid
        // sparandet får inte rulla tillbaka en lyckad inloggning.
        val active = settings.settings.first()
        if (active.autoRelogin) {
            // The trimmed username is saved, so a later silent re-login sends the same value.
            runCatching { credentials.save(username.trim(), password) }
        }
        _state.value = AuthState.LoggedIn(userName)
    }

    /**
     * Loggar in på nytt med de sparade uppgifterna. Returnerar nytt bearer-token, eller
     * `null` om automatisk omloggning är avstängd, inga uppgifter finns eller
     * inloggningen misslyckades (då rensas uppgifterna).
     */
    private suspend fun trySilentRelogin(): String? {
        if (!settings.settings.first().autoRelogin) return null
        val creds = credentials.load() ?: return null
        return try {
            // login already sets the state to LoggedIn, so callers need not set it on success.
            login(creds.username, creds.password, store.apiUrl())
            store.read().token
        } catch (e: GraphQlException) {
            // Sparade uppgifter nekades (t.ex. ändrat lösenord) -> sluta försöka.
            runCatching { credentials.clear() }
            null
        }
    }

    suspend fun restoreSession() {
        val saved = store.read()
        val sessionId = saved.sessionId
        val refreshToken = saved.refreshToken
        if (sessionId.isNullOrEmpty() || refreshToken.isNullOrEmpty()) {
            // Ingen sparad session – försök med tyst omloggning (om det är påslaget).
            val relogged = runCatching { trySilentRelogin() }.getOrNull()
            if (relogged == null) _state.value = AuthState.LoggedOut
            return
        }
        try {
            val data = client.execute(
                VALIDATE_SESSION,
                buildJsonObject { put("s", sessionId) },
            )
            val valid = data["validateSession"]?.jsonObject
                ?.get("isValid")?.jsonPrimitive?.booleanOrNull == true
            if (valid) {
                _state.value = AuthState.LoggedIn(saved.userName.orEmpty())
            } else {
                // Servern säger att sessionen inte längre gäller -> försök med tyst
                // omloggning med sparade uppgifter innan utloggning.
                if (trySilentRelogin() != null) return
                store.clearSession()
                _state.value = AuthState.LoggedOut
            }
        } catch (e: Exception) {
            // Ogiltigt svar eller nätverksfel: den lokala utgångstiden avgör. Är token
            // fortfarande giltigt räknas användaren som inloggad.
            val expiry = saved.expirationEpochMs ?: 0L
            if (expiry > System.currentTimeMillis()) {
                _state.value = AuthState.LoggedIn(saved.userName.orEmpty())
                return
            }
            // Token redan utgånget: försök med tyst omloggning.
            val relogged = runCatching { trySilentRelogin() }.getOrNull()
            if (relogged == null) {
                _state.value = AuthState.LoggedOut
            } else { 
                // Re-read after the re-login, because login stored the server's userName.
                val now = store.read() 
                _state.value = AuthState.LoggedIn(now.userName.orEmpty())
            }
        }
    }

    /**
     * Returnerar ett giltigt bearer-token. Förnyar automatiskt via refresh-token om
     * det nuvarande snart har gått ut, annars via tyst omloggning.
     */
    suspend fun bearerToken(): String = refreshMutex.withLock {
        val saved = store.read()
        val token = saved.token ?: throw GraphQlException(listOf("Inte inloggad"))
        val expiry = saved.expirationEpochMs ?: 0L
        // The token is reused only with more than 120,000 ms left. With 5 minutes left it is
        // returned as is; with 1 minute left it is refreshed. A missing expiry is 0, so it always
        // refreshes.
        if (expiry - System.currentTimeMillis() > REFRESH_MARGIN_MS) return token

        val sessionId = saved.sessionId
        val refreshToken = saved.refreshToken
        if (sessionId != null && refreshToken != null) {
            try {
                val data = client.execute(
                    REFRESH,
                    buildJsonObject {
                        put("s", sessionId)
                        put("r", refreshToken)
                    },
                )
                val refresh = data["refreshAccessToken"]?.jsonObject
                val ok = refresh?.get("success")?.jsonPrimitive?.booleanOrNull == true
                val newAccess = refresh?.get("accessToken")?.jsonPrimitive?.contentOrNullSafe()
                val newRefresh = refresh?.get("newRefreshToken")?.jsonPrimitive?.contentOrNullSafe()
                val accessExpiry = refresh?.get("accessTokenExpiration")?.jsonPrimitive?.contentOrNullSafe()
                if (ok && newAccess != null && newRefresh != null) {
                    // The server rotates the refresh token, so the new one must replace the old
                    // before the next refresh.
                    store.updateTokens(newAccess, newRefresh, parseExpiration(accessExpiry))
                    return newAccess
                }
                // Ogiltig/utgången refresh-token -> tyst omloggning.
                return trySilentRelogin() ?: run {
                    forceLogout()
                    throw GraphQlException(listOf("Sessionen har gått ut, logga in igen"))
                }
            } catch (e: GraphQlException) {
                // Fel i refresh-anropet -> faller nedan till tyst omloggning.
            }
        }
        // Reached when no session or refresh token is stored, or when the refresh call failed.
        val relogged = trySilentRelogin()
        return relogged ?: run {
            forceLogout()
            throw GraphQlException(listOf("Sessionen har gått ut, logga in igen"))
        }
    }

    suspend fun logout() {
        val saved = store.read()
        val sessionId = saved.sessionId
        if (!sessionId.isNullOrEmpty()) {
            // Server errors are ignored so that logging out locally always completes.
            runCatching { client.execute(LOGOUT, buildJsonObject { put("s", sessionId) }) }
        }
        // Utloggning betyder att inte bli inloggad automatiskt igen.
        runCatching { credentials.clear() }
        forceLogout()
    }

    private suspend fun forceLogout() {
        store.clearSession()
        _state.value = AuthState.LoggedOut
    }

    /**
     * A value with an offset is tried first, then an Instant with a trailing Z. If both fail, or
     * the value is null, the token gets now + 7,200,000 ms (2 hours).
     */
    private fun parseExpiration(value: String?): Long {
        if (value == null) return System.currentTimeMillis() + DEFAULT_TOKEN_LIFETIME_MS
        return runCatching { OffsetDateTime.parse(value).toInstant().toEpochMilli() }
            .recoverCatching { Instant.parse(value).toEpochMilli() }
            .getOrElse { System.currentTimeMillis() + DEFAULT_TOKEN_LIFETIME_MS }
    }

    companion object {
        /** Förnya access-token när det är högst så här lång tid kvar till utgång. */
        private const val REFRESH_MARGIN_MS = 2 * 60_000L

        /** Antagen livslängd för ett token när servern inte anger någon giltig utgångstid. */
        private const val DEFAULT_TOKEN_LIFETIME_MS = 2L * 60 * 60_000L

        private const val LOGIN = "mutation(\$u:String!,\$p:String!){login(username:\$u,password:\$p){success token refreshToken sessionId expiration userName}}"
        private const val VALIDATE_SESSION = "query(\$s:String!){validateSession(sessionId:\$s){isValid requiresLogin message sessionExpiration}}"
        private const val LOGOUT = "mutation(\$s:String!){logoutAsync(sessionId:\$s)}"
        private const val REFRESH = "mutation(\$s:String!,\$r:String!){refreshAccessToken(sessionId:\$s,refreshToken:\$r){success accessToken newRefreshToken accessTokenExpiration sessionExpiration message}}"
    }
}

/**
 * JsonNull's content is the text "null", so it's checked first; empty content also yields null.
 */
private fun JsonPrimitive.contentOrNullSafe(): String? =
    if (this is JsonNull || content.isEmpty()) null else content
