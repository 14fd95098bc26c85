/*
 * Shows one recorded session by loading it through the view model and rendering its UI state as a
 * spinner, an error message or a scrollable list. The loading call starts from the session id. The
 * Ready branch groups the per-exercise stats by name into queues, remembered until the stats
 * change. It also keeps a flag that decides whether the calorie breakdown dialog appears.
 */
package eu.lorbedor.fitnessdroid.ui.history

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import eu.lorbedor.fitnessdroid.data.ExerciseStats
import eu.lorbedor.fitnessdroid.ui.common.CalorieInfoDialog
import eu.lorbedor.fitnessdroid.ui.common.CalorieRow

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HistoryDetailScreen(
    sessionId: Int,
    onBack: () -> Unit,
    model: HistoryDetailViewModel = viewModel(factory = HistoryDetailViewModel.Factory),
) {
    // Keyed on sessionId, so loading restarts only when the id changes, not on every
    // recomposition.
    LaunchedEffect(sessionId) { model.load(sessionId) }
    // Collection pauses while the lifecycle is below STARTED, and the screen redraws whenever a
    // new state arrives.
    val state by model.uiState.collectAsStateWithLifecycle()
    Scaffold(
        topBar = { TopAppBar(title = { TopBarTitle(state) }, navigationIcon = { BackNavigationIcon(onBack) }) },
    ) { padding ->
        when (val s = state) {
            is DetailUiState.Loading -> Box(Modifier.fillMaxSize().padding(padding), Alignment.Center) {
                CircularProgressIndicator()
            }
            is DetailUiState.Error -> Box(Modifier.fillMaxSize().padding(padding), Alignment.Center) {
                Text(s.message, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            is DetailUiState.Ready -> {
                val detail = s.detail
                val stats = s.stats
                // Remembered inside the Ready branch, so if the state leaves Ready and later
                // returns, the flag starts again as false.
                val showCalorieInfo = remember { mutableStateOf(false) }
                // With null stats the dialog never shows, even when the flag is true.
                if (showCalorieInfo.value && stats != null) {
                    // A missing allocatedSeconds value is passed on as 0 seconds.
                    CalorieInfoDialog(
                        stats.breakdown.map { CalorieRow(it.name, it.metValue, it.allocatedSeconds ?: 0, it.estimatedCalories) },
                        s.bodyWeightKg,
                        stats.estimatedCalories,
                        { showCalorieInfo.value = false },
                    )
                }
                // Stats grouped by exercise name, each group as a queue
                val queues = remember(stats) {
                    (stats?.breakdown ?: emptyList<ExerciseStats>())
                        .groupBy { it.name }
                        .mapValues { ArrayDeque(it.value) }
                }
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(padding),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The summary is always the first item, and it gets the mutable flag itself
                    // rather than its current value.
                    item { SessionSummary(detail, stats, showCalorieInfo) }
                    // One row per exercise in the detail's order, and every row gets the same
                    // queues map.
                    items(detail.exercises) { exercise ->
                        ExerciseItem(exercise, queues)
                    }
                }
            }
        }
    }
}
