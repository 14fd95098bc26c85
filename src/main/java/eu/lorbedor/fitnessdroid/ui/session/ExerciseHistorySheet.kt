/*
 * Renders the history bottom sheet for one exercise from a three-state value: a spinner while
 * loading, an offline message on error, or the loaded sessions with top lifts. Each branch repeats
 * the title as its first lazy item, so the heading stays in place whichever state arrives.
 * Dismissal is handed to onDismiss.
 */
package eu.lorbedor.fitnessdroid.ui.session

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import eu.lorbedor.fitnessdroid.ui.common.describe

/** An exercise's recent sessions and its top lifts of three months. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExerciseHistorySheet(state: SessionViewModel.HistorySheetState, onDismiss: () -> Unit) {
    ModalBottomSheet(onDismissRequest = onDismiss) {
        LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Branching inside the LazyColumn builder means each state adds its own items to the
            // one list, which stays in place across state changes.
            when (state) {
                is SessionViewModel.HistorySheetState.Loading -> {
                    item { Text("Historik – ${state.exerciseName}", style = MaterialTheme.typography.titleMedium) }
                    item { CircularProgressIndicator() }
                }
                is SessionViewModel.HistorySheetState.Error -> {
                    item { Text("Historik – ${state.exerciseName}", style = MaterialTheme.typography.titleMedium) }
                    item { Text("Kunde inte hämta historiken — offline?", color = MaterialTheme.colorScheme.error) }
                }
                is SessionViewModel.HistorySheetState.Ready -> {
                    item { Text("Historik – ${state.exerciseName}", style = MaterialTheme.typography.titleMedium) }
                    // An empty entry list still falls through to the top-lifts block, so lifts can
                    // show without any session entries.
                    if (state.history.entries.isEmpty()) item { Text("Inga tidigare pass med övningen") }
                    if (state.history.topLifts.isNotEmpty()) {
                        item { Text("Tyngsta lyft, 3 månader", style = MaterialTheme.typography.titleSmall) }
                        // Each line shows the weight, then "× reps" only when reps is non-null,
                        // then the date; a lift without reps prints only weight and date.
                        items(state.history.topLifts) { lift ->
                            Text("${lift.weight.compact()} kg${lift.reps?.let { " × $it" } ?: ""} · ${lift.date}")
                        }
                    }
                    // Each session entry is one lazy item holding its header and all its set
                    // lines, so the sets of one session scroll as one block.
                    items(state.history.entries) { entry ->
                        Text("${entry.date} · ${entry.sessionName}", style = MaterialTheme.typography.titleSmall)
                        entry.sets.forEach { Text(it.describe(), style = MaterialTheme.typography.bodySmall) }
                    }
                }
            }
        }
    }
}
