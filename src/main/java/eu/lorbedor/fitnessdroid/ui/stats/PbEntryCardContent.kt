/*
 * Renders the body of one personal-best card: the exercise name as a title, then one row per
 * record in the order `entry.records` holds them, showing reps, the weight in compact form and the
 * date.
 */
package eu.lorbedor.fitnessdroid.ui.stats

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import eu.lorbedor.fitnessdroid.data.PbEntry
import eu.lorbedor.fitnessdroid.ui.common.compact

/** An exercise's best weight for each rep count, with the day it was lifted. */
@Composable
fun PbEntryCardContent(entry: PbEntry) {
    Column(Modifier.padding(14.dp)) {
        Text(entry.exerciseName, style = MaterialTheme.typography.titleSmall)
        entry.records.forEach { r ->
            Row(Modifier.fillMaxWidth()) {
                // `weight(1f)` gives the reps label all the spare width, which pushes the weight
                // and the date against the right edge of each row.
                Text("${r.reps} reps", Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant)
                // The end padding keeps the weight apart from the date, because the date Text has
                // no gap of its own.
                Text("${r.weight.compact()} kg", Modifier.padding(end = 12.dp))
                Text(r.date, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
