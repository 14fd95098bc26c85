package eu.lorbedor.fitnessdroid.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** How a session's calories were counted: MET × body weight × hours, one row per exercise. */
@Composable
fun CalorieInfoDialog(rows: List<CalorieRow>, bodyWeightKg: Double?, totalKcal: Double?, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Så räknas kalorierna") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("MET × kroppsvikt × tid, per övning", style = MaterialTheme.typography.bodySmall)
                rows.forEach { r ->
                    Row(Modifier.fillMaxWidth()) {
                        Column(Modifier.weight(1f)) {
                            Text(r.name)
                            Text(
                                "MET ${r.metValue?.compact() ?: "–"} · ${r.seconds / 60} min ${r.seconds % 60} s",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        Text(r.kcal?.let { "${it.toInt()} kcal" } ?: "–")
                    }
                }
                HorizontalDivider()
                Row(Modifier.fillMaxWidth()) {
                    Text("Kroppsvikt", Modifier.weight(1f))
                    Text(bodyWeightKg?.let { "${it.compact()} kg" } ?: "Inte satt")
                }
                Row(Modifier.fillMaxWidth()) {
                    Text("Totalt", Modifier.weight(1f), fontWeight = FontWeight.Bold)
                    Text(totalKcal?.let { "${it.toInt()} kcal" } ?: "–", fontWeight = FontWeight.Bold)
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("OK") } },
    )
}
