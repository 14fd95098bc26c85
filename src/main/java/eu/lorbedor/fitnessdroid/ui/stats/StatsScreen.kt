/*
 * Builds the statistics screen as one lazy list fed by three StatsViewModel flows: the selected
 * period, the stats load state and the body measurements. The period chips call `setPeriod`. The
 * middle of the list switches on the load state and shows a spinner, an error with a retry that
 * calls `load`, or the KPI cards, volume trend bars, muscle heat map, lift summary and
 * personal-best rows. The body-weight and composition graphs come after that switch, so they
 * render from measurements whatever state the stats are in.
 */
package eu.lorbedor.fitnessdroid.ui.stats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import eu.lorbedor.fitnessdroid.ui.common.compact
import kotlin.math.abs

/** The periods the stand-in and the backend serve. */
private val PERIODS = listOf("week" to "Vecka", "month" to "Månad", "year" to "År")

/**
 * Each entry pairs a CompPart (a label and a selector over a measurement) with its colour. This
 * one list feeds both the composition graph series and the legend row below it, so their order and
 * colours always match.
 */
private val COMPOSITION = listOf(
    CompPart("Muskler") { it.musclePercent } to Color(0xFF1E88E5),
    CompPart("Fett") { it.fatPercent } to Color(0xFFE53935),
    CompPart("Vatten") { it.waterPercent } to Color(0xFF00ACC1),
)

/**
 * Callers may pass a model. Otherwise `viewModel` with StatsViewModel.Factory supplies the one
 * scoped to the current ViewModelStoreOwner.
 */
@Composable
fun StatsScreen(model: StatsViewModel = viewModel(factory = StatsViewModel.Factory)) {
    // `collectAsStateWithLifecycle` collects only while the lifecycle is at least STARTED, so
    // these values update only while the screen is visible.
    val period by model.period.collectAsStateWithLifecycle()
    val state by model.uiState.collectAsStateWithLifecycle()
    val measurements by model.bodyMeasurements.collectAsStateWithLifecycle()
    val colors = MaterialTheme.colorScheme
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { Text("Statistik", style = MaterialTheme.typography.headlineSmall) }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A chip is selected when its id equals the model's period. Tapping a chip passes
                // the id, for example "month", to `setPeriod`, not the Swedish label.
                PERIODS.forEach { (id, label) -> FilterChip(selected = period == id, onClick = { model.setPeriod(id) }, label = { Text(label) }) }
            }
        }
        // Binding `s` lets smart casts reach `Error.message` and `Ready.stats`; `state` is a
        // delegated property and cannot be smart-cast.
        when (val s = state) {
            StatsUiState.Loading -> item { CircularProgressIndicator() }
            is StatsUiState.Error -> item {
                Column {
                    Text(s.message, color = colors.onSurfaceVariant)
                    // Retry calls `load` on the model. The period chips above stay shown in every
                    // state, so the period can also be changed from here.
                    Button(onClick = model::load, modifier = Modifier.padding(top = 8.dp)) { Text("Försök igen") }
                }
            }
            is StatsUiState.Ready -> {
                val st = s.stats
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Each Kpi receives the formatted text plus the raw current and
                            // previous values as Doubles. A null previous figure turns the change
                            // line off.
                            Kpi("Pass", "${st.sessionCount}", st.sessionCount.toDouble(), st.prevSessionCount?.toDouble())
                            Kpi("Tid", "${st.durationMinutes} min", st.durationMinutes.toDouble(), st.prevDurationMinutes?.toDouble())
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The displayed calories are cut by `toInt`, so 412.8 shows as 412
                            // kcal, while the change line uses the unrounded Doubles.
                            Kpi("Kalorier", "${st.calories.toInt()} kcal", st.calories, st.prevCalories)
                            Kpi("Volym", "${st.tonnageKg.compact()} kg", st.tonnageKg, st.prevTonnageKg)
                        }
                        Text(
                            "${st.totalSets} set · ${st.totalReps} reps · ${st.sessionsPerWeek.compact()} pass/vecka · ${st.currentStreakWeeks} veckor i rad",
                            color = colors.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                item {
                    Text("Volym över tid", style = MaterialTheme.typography.titleSmall)
                    // The scale is the tallest bar's volume, and it is never zero or missing.
                    // Volumes of 0 and 0 give 1.0, an empty trend gives 1.0, and 200 and 500 give
                    // 500.
                    val max = st.trend.maxOfOrNull { it.volumeKg }?.takeIf { it > 0 } ?: 1.0
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Bottom) {
                        // `TrendBarItem(st, max)` yields a lambda that is invoked with the
                        // LazyItemScope receiver and the item index. It is built anew for each
                        // item.
                        items(st.trend.size) { TrendBarItem(st, max).invoke(this, it) }
                    }
                }
                item {
                    Text("Tränade muskler", style = MaterialTheme.typography.titleSmall)
                    BodyHeatMap(st.muscleGroupVolumes, colors.surfaceVariant, colors.primary)
                }
                item {
                    Card(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(14.dp)) {
                            // A null heaviest lift shows a dash in place of a value.
                            Text("Tyngsta lyft: ${st.heaviestLift ?: "–"}")
                            Text("Nya PR: ${st.newPrCount}")
                        }
                    }
                }
                // The heading is added only when there are personal bests; the `items` call below
                // adds nothing for an empty list.
                if (st.personalBests.isNotEmpty()) item { Text("Personbästa", style = MaterialTheme.typography.titleSmall) }
                // `contentType` lets the lazy list reuse compositions only between items of the
                // same type. Here the type comes from a ContentTypeLookup built from a lambda
                // yielding "pb" and the personal-best list.
                items(st.personalBests.size, contentType = ContentTypeLookup({ "pb" }, st.personalBests)) {
                    PbEntryItem(st.personalBests).invoke(this, it)
                }
            }
        }
        item {
            Text("Kroppsvikt", style = MaterialTheme.typography.titleSmall)
            WeightGraph(measurements, colors.primary, colors.outline, colors.tertiary)
        }
        item {
            Text("Kroppssammansättning", style = MaterialTheme.typography.titleSmall)
            // Each series maps every measurement through its part's selector, so each value list
            // holds exactly one entry per measurement, in the same order.
            CompositionGraph(measurements, COMPOSITION.map { (part, color) -> CompositionSeries(part.label, color, measurements.map(part.value)) })
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                COMPOSITION.forEach { (part, color) -> Text(part.label, color = color, style = MaterialTheme.typography.labelSmall) }
            }
        }
    }
}

/** A figure with its change against the previous period; no change when there is nothing to compare. */
@Composable
private fun RowScope.Kpi(label: String, value: String, current: Double, previous: Double?) {
    // `weight(1f)` inside the RowScope makes the two Kpi cards in a row share its width evenly.
    Card(Modifier.weight(1f)) {
        Column(Modifier.padding(12.dp)) {
            Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(value, style = MaterialTheme.typography.titleLarge)
            // With no previous value, nothing is drawn below the figure.
            previous?.let {
                val d = current - it
                // The sign comes from `d` and the digits from `abs(d)`. For example, current 12
                // and previous 15 give d = −3, shown as a minus sign followed by 3 in compact
                // form. A d of 0 counts as "+".
                Text("${if (d >= 0) "+" else "−"}${abs(d).compact()} mot förra", style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
