package eu.lorbedor.fitnessdroid.ui.history

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import eu.lorbedor.fitnessdroid.data.ExerciseStats
import eu.lorbedor.fitnessdroid.data.SessionDetail
import eu.lorbedor.fitnessdroid.data.SessionDetailExercise
import eu.lorbedor.fitnessdroid.data.SessionStats
import eu.lorbedor.fitnessdroid.ui.common.compact
import eu.lorbedor.fitnessdroid.ui.common.describe

@Composable
fun TopBarTitle(state: DetailUiState) {
    Text((state as? DetailUiState.Ready)?.detail?.name ?: "Pass")
}

@Composable
fun BackNavigationIcon(onBack: () -> Unit) {
    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Tillbaka") }
}

/** Date, duration, calories (tap for how they were counted), sets, reps, volume and notes. */
@Composable
fun SessionSummary(detail: SessionDetail, stats: SessionStats?, showCalorieInfo: MutableState<Boolean>) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            SummaryRow("Datum", detail.date.take(10))
            (stats?.durationMinutes ?: detail.durationMinutes)?.let { SummaryRow("Längd", "$it min") }
            (stats?.estimatedCalories ?: detail.calories)?.let { kcal ->
                Row(Modifier.fillMaxWidth().clickable { showCalorieInfo.value = true }) {
                    Text("Kalorier", Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Text("${kcal.toInt()} kcal ⓘ", color = MaterialTheme.colorScheme.primary)
                }
            }
            stats?.let {
                SummaryRow("Set", "${it.totalSets}")
                SummaryRow("Reps", "${it.totalReps}")
                SummaryRow("Volym", "${it.totalVolumeKg.compact()} kg")
            }
            detail.notes?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
    }
}

@Composable
private fun SummaryRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth()) {
        Text(label, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value)
    }
}

/** One exercise with its sets; its calories are the next entry of the queue for its name. */
@Composable
fun ExerciseItem(exercise: SessionDetailExercise, queues: Map<String, ArrayDeque<ExerciseStats>>) {
    val stats = remember(exercise, queues) { queues[exercise.name]?.removeFirstOrNull() }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row {
                Text(exercise.name, Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
                stats?.estimatedCalories?.let { Text("${it.toInt()} kcal", style = MaterialTheme.typography.labelSmall) }
            }
            exercise.sets.forEachIndexed { i, set ->
                Text("${i + 1}. ${set.describe()}", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
