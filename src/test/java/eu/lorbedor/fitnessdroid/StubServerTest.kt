package eu.lorbedor.fitnessdroid

import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import eu.lorbedor.fitnessdroid.data.settingsDataStore
import eu.lorbedor.fitnessdroid.stub.StubServer
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before

/** Starts the stand-in server for each test and gives the app's container, logged out, settings at their defaults. */
abstract class StubServerTest {
    protected val app: FitnessDroidApplication = ApplicationProvider.getApplicationContext()
    protected val c: AppContainer get() = app.container
    protected lateinit var server: StubServer

    protected open fun startServer() = StubServer()

    @Before fun startStub() = runBlocking {
        server = startServer()
        app.settingsDataStore.edit { it.clear() }
        c.credentialStore.clear()
        c.tokenStore.clearSession()
        c.tokenStore.saveApiUrl(server.apiUrl)
    }

    @After fun stopStub() {
        // Running sync work finishes its query before the database closes.
        runBlocking { c.appScope.coroutineContext.job.cancelAndJoin() }
        c.database.close()
        server.close()
    }

    protected fun login() = runBlocking { c.authRepository.login("anna", "styrka123", server.apiUrl) }

    /** Waits up to [seconds] of real time for [condition]. */
    protected fun await(seconds: Int = 10, condition: suspend () -> Boolean) = runBlocking {
        val until = System.currentTimeMillis() + seconds * 1000L
        while (!condition()) {
            check(System.currentTimeMillis() < until) { "condition not reached in $seconds s" }
            Thread.sleep(50)
        }
    }
}
