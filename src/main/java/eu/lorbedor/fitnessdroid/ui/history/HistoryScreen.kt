/*
 * Renders the workout history screen from the model's uiState flow and picks one of three layouts.
 * While loading it shows a centered spinner. On error it shows the error message and a Retry
 * button that calls the model's load. When ready it shows a scrolling list of session cards. Each
 * card shows a name, a date and a stats line built from the item's fields, and clicking the card
 * passes the item's id to onOpenSession.
 */
package eu.lorbedor.fitnessdroid.ui.history

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * History screen.
 *
 * Displays a list of past workout sessions with summary stats.
 * Tapping a session card calls [onOpenSession] with the session id.
 */
@Composable
fun HistoryScreen(
    onOpenSession: (Int) -> Unit,
    model: HistoryViewModel = viewModel(factory = HistoryViewModel.Factory),
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so the
    // screen recomposes with each state emitted while it is visible.
    val state by model.uiState.collectAsStateWithLifecycle()

    // Binding the state to s allows smart casts to reach Error.message and Ready.items, which the
    // delegated state property cannot be smart cast for.
    when (val s = state) {
        HistoryUiState.Loading -> Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator()
        }

        is HistoryUiState.Error -> Column(
            Modifier
                .fillMaxSize()
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(s.message, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Retry reuses the same model, and the screen then shows whatever state load emits
            // next.
            Button(
                onClick = model::load,
                modifier = Modifier.padding(top = 12.dp),
            ) { Text("Retry") }
        }

        is HistoryUiState.Ready -> LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The heading is always the first list item, so it stays visible even when there are
            // no sessions.
            item {
                Text("History", style = MaterialTheme.typography.headlineSmall)
            }
            // Keying by id ties each card's composition to its session as the list changes; ids
            // must be unique within the list, or LazyColumn throws.
            items(s.items, key = { it.id }) { item ->
                Card(
                    onClick = { onOpenSession(item.id) },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Column(Modifier.padding(14.dp)) {
                        Row {
                            Text(
                                item.name,
                                style = MaterialTheme.typography.titleSmall,
                                modifier = Modifier.weight(1f),
                            )
                            // take(10) returns the whole string if it is shorter than ten
                            // characters.
                            Text(
                                item.date.take(10), // Show just YYYY-MM-DD part
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        // Stats line: duration + exercises + sets + volume + calories
                        val stats = buildString {
                            if (item.durationMinutes != null) {
                                // Durations of 60 minutes or more are split into hours and
                                // minutes, for example 135 becomes h=2, m=15 and shows "2h 15m",
                                // while 45 shows "45 min".
                                val h = item.durationMinutes / 60
                                val m = item.durationMinutes % 60
                                append(if (item.durationMinutes >= 60) "${h}h ${m}m" else "${item.durationMinutes} min")
                                append(" · ")
                            }
                            // The exercise and set counts always appear, so the stats line is
                            // never empty even when every optional part is missing.
                            append("${item.exerciseCount} övningar · ${item.setCount} set")
                            // Volume is left out when it is zero or negative, and toInt truncates,
                            // so 1234.9 shows as 1234.
                            if (item.volumeKg > 0) append(" · ${item.volumeKg.toInt()} kg volym")
                            // Only null calories hide this part, so a value of zero still shows "0
                            // kcal".
                            if (item.calories != null) append(" · ${item.calories.toInt()} kcal")
                        }
                        Text(
                            stats,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.padding(top = 4.dp),
                        )
                    }
                }
            }
            // The empty-state message is added after the heading, taking the place of the cards.
            if (s.items.isEmpty()) {
                item {
                    Text(
                        "No workouts yet. Start one from Templates!",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}
