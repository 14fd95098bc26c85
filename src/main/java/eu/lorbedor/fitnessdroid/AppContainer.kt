/*
 * Creates the app's shared objects once and connects them through constructor arguments, so every
 * consumer gets the same stores, client, database and scope. Properties initialize from top to
 * bottom, so each dependency must be declared above the objects that use it.
 */
package eu.lorbedor.fitnessdroid

import android.content.Context
import eu.lorbedor.fitnessdroid.data.AuthRepository
import eu.lorbedor.fitnessdroid.data.CredentialStore
import eu.lorbedor.fitnessdroid.data.GraphQlClient
import eu.lorbedor.fitnessdroid.data.GymApi
import eu.lorbedor.fitnessdroid.data.GymRepository
import eu.lorbedor.fitnessdroid.data.RestTimerController
import eu.lorbedor.fitnessdroid.data.SettingsStore
import eu.lorbedor.fitnessdroid.data.SyncEngine
import eu.lorbedor.fitnessdroid.data.TokenStore
import eu.lorbedor.fitnessdroid.data.UpdateChecker
import eu.lorbedor.fitnessdroid.data.local.AppDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** Simple manual dependency container. */
class AppContainer(context: Context) {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others in this scope, and
     * all of them run on the IO dispatcher.
     */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val tokenStore = TokenStore(context)
    val settingsStore = SettingsStore(context)
    val credentialStore = CredentialStore(context)
    /**
     * The URL is looked up whenever the client calls this lambda, not fixed here.
     */
    val graphQlClient = GraphQlClient { tokenStore.apiUrl() }
    val authRepository = AuthRepository(tokenStore, graphQlClient, credentialStore, settingsStore)
    val gymApi = GymApi(graphQlClient, authRepository)

    /**
     * syncEngine and gymRepository get this same database and appScope.
     */
    val database = AppDatabase.build(context)
    val syncEngine = SyncEngine(
        database,
        graphQlClient,
        authRepository,
        appScope
    )
    val gymRepository = GymRepository(
        database,
        graphQlClient,
        authRepository,
        syncEngine,
        tokenStore,
        appScope
    )

    val restTimer = RestTimerController(context, settingsStore, appScope)
    val updateChecker = UpdateChecker(context)
}
