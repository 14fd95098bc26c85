package eu.lorbedor.fitnessdroid.ui

import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.FitnessCenter
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import eu.lorbedor.fitnessdroid.ui.history.HistoryDetailScreen
import eu.lorbedor.fitnessdroid.ui.history.HistoryScreen
import eu.lorbedor.fitnessdroid.ui.home.HomeScreen
import eu.lorbedor.fitnessdroid.ui.picker.PickerScreen
import eu.lorbedor.fitnessdroid.ui.profile.ProfileScreen
import eu.lorbedor.fitnessdroid.ui.session.SessionScreen
import eu.lorbedor.fitnessdroid.ui.settings.SettingsScreen
import eu.lorbedor.fitnessdroid.ui.stats.StatsScreen

/** The logged-in app: bottom tabs over the navigation graph. */
@Composable
fun AppRoot(model: RootViewModel = viewModel(factory = RootViewModel.Factory)) {
    val nav = rememberNavController()
    val current by nav.currentBackStackEntryAsState()
    val pending by model.pendingCount.collectAsStateWithLifecycle(0)
    val rest by model.restState.collectAsStateWithLifecycle()
    val tabs = listOf(
        TabItem(Routes.HOME, "Hem", Icons.Default.Home),
        TabItem(Routes.SESSION, "Pass", Icons.Default.FitnessCenter),
        TabItem(Routes.HISTORY, "Historik", Icons.Default.History),
        TabItem(Routes.STATS, "Statistik", Icons.Default.BarChart),
        TabItem(Routes.PROFILE, "Profil", Icons.Default.Person),
    )
    Scaffold(
        bottomBar = {
            NavigationBar {
                tabs.forEach { tab ->
                    NavigationBarItem(
                        selected = current?.destination?.route == tab.route,
                        onClick = {
                            val go = {
                                nav.navigate(tab.route) {
                                    popUpTo(Routes.HOME)
                                    launchSingleTop = true
                                }
                            }
                            // The session tab resumes the running session or starts a free one.
                            if (tab.route == Routes.SESSION) model.startOrResume(go) else go()
                        },
                        icon = {
                            BadgedBox(badge = {
                                val resting = rest?.takeIf { tab.route == Routes.SESSION && !it.finished }
                                if (resting != null) Badge { Text("${resting.secondsLeft}") }
                                if (tab.route == Routes.HOME && pending > 0) Badge { Text("$pending") }
                            }) {
                                Icon(tab.icon, contentDescription = null)
                            }
                        },
                        label = { Text(tab.label) },
                    )
                }
            }
        },
    ) { padding ->
        NavHost(nav, startDestination = Routes.HOME, modifier = Modifier.padding(padding).consumeWindowInsets(padding)) {
            composable(Routes.HOME) { HomeScreen(onOpenSession = { nav.navigate(Routes.SESSION) }) }
            composable(Routes.SESSION) {
                SessionScreen(
                    onAddExercise = { nav.navigate(Routes.PICKER) },
                    onDone = { nav.navigate(Routes.HOME) { popUpTo(Routes.HOME) { inclusive = true } } },
                )
            }
            composable(Routes.PICKER) { PickerScreen(onDone = { nav.popBackStack() }) }
            composable(Routes.HISTORY) { HistoryScreen(onOpenSession = { nav.navigate(Routes.historyDetail(it)) }) }
            composable(Routes.HISTORY_DETAIL, listOf(navArgument("id") { type = NavType.IntType })) { entry ->
                HistoryDetailScreen(entry.arguments!!.getInt("id"), onBack = { nav.popBackStack() })
            }
            composable(Routes.STATS) { StatsScreen() }
            composable(Routes.PROFILE) { ProfileScreen(onOpenSettings = { nav.navigate(Routes.SETTINGS) }) }
            composable(Routes.SETTINGS) { SettingsScreen(onBack = { nav.popBackStack() }) }
        }
    }
}
