/*
 * Builds one exercise page of the active session and the rest-timer views around it.
 * ExercisePageContent lists the logged sets with PB marks, steppers that edit the next set's
 * draft, and buttons for logging, history and plates. Every change goes out through callbacks
 * keyed by the page's localId, so the caller owns the draft. The rest timer comes in a fullscreen
 * form and a banner form, which share restText for the countdown and RestControls for the ±15 s
 * and skip buttons. PagerDots shows progress through the exercises, and EmptySession covers a
 * session with none.
 */
package eu.lorbedor.fitnessdroid.ui.session

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import eu.lorbedor.fitnessdroid.data.HistorySet
import eu.lorbedor.fitnessdroid.data.RestState
import eu.lorbedor.fitnessdroid.data.local.LocalSet
import eu.lorbedor.fitnessdroid.ui.common.describe

/**
 * The empty-session prompt; its only action is onAddExercise.
 */
@Composable
fun EmptySession(onAddExercise: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Inga övningar i passet än", style = MaterialTheme.typography.titleMedium)
        Button(onClick = onAddExercise) { Text("Lägg till övning") }
    }
}

/** One dot per exercise: the current one, those with logged sets, and the rest. */
@Composable
fun PagerDots(total: Int, current: Int, done: Int) {
    Row(
        Modifier.fillMaxWidth().padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The current dot takes precedence over the done colour. With total 5, current 3 and done
        // 2, dots 0 and 1 are tertiary, dot 3 is primary and larger, and dots 2 and 4 use
        // outlineVariant. Only the count done decides the colour, not which exercises have sets.
        repeat(total) { i ->
            val color = when {
                i == current -> MaterialTheme.colorScheme.primary
                i < done -> MaterialTheme.colorScheme.tertiary
                else -> MaterialTheme.colorScheme.outlineVariant
            }
            Box(Modifier.size(if (i == current) 10.dp else 8.dp).background(color, CircleShape))
        }
        Text("$done/$total klara", Modifier.padding(start = 8.dp), style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * Formats minutes and zero-padded seconds from secondsLeft, so 75 gives 1:15 and 9 gives 0:09.
 * Once finished is set, this text is replaced whatever secondsLeft holds.
 */
internal fun restText(rest: RestState) = if (rest.finished) "Vila klar!" else "%d:%02d".format(rest.secondsLeft / 60, rest.secondsLeft % 60)

@Composable
fun RestFullscreen(rest: RestState, onAdjust: (Int) -> Unit, onSkip: () -> Unit) {
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.primaryContainer) {
        Column(
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Vila", style = MaterialTheme.typography.titleLarge)
            Text(restText(rest), style = MaterialTheme.typography.displayLarge)
            RestControls(onAdjust, onSkip)
        }
    }
}

/** The rest timer as a bar below the session, for the banner style. */
@Composable
fun RestBanner(rest: RestState, onAdjust: (Int) -> Unit, onSkip: () -> Unit) {
    Surface(Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.primaryContainer) {
        Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Vila ${restText(rest)}", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            RestControls(onAdjust, onSkip)
        }
    }
}

@Composable
private fun RestControls(onAdjust: (Int) -> Unit, onSkip: () -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Steps are fixed at 15 seconds each way. Only the signed amount is passed, and onAdjust
        // decides how the timer changes.
        OutlinedButton(onClick = { onAdjust(-15) }) { Text("−15 s") }
        OutlinedButton(onClick = { onAdjust(15) }) { Text("+15 s") }
        TextButton(onClick = onSkip) { Text("Hoppa över") }
    }
}

/**
 * Copies the logged set into a HistorySet so that sets in the session and in the history sheet are
 * described by the same describe function.
 */
internal fun LocalSet.describe() = HistorySet(order, weight, reps, distanceMeters, durationSeconds, rpe, isWarmup).describe()

/**
 * One exercise of the session: its logged sets (tap one to correct it; PB marks against the
 * personal bests), the draft of the next set with steppers, and the log, history and plate buttons.
 */
@Composable
fun ExercisePageContent(
    page: ExercisePage,
    index: Int,
    total: Int,
    weightStep: Double,
    onUpdateDraft: (Long, (SetDraft) -> SetDraft) -> Unit,
    onLog: (Long) -> Unit,
    onEdit: (ExercisePage, LocalSet) -> Unit,
    onOpenHistory: (ExercisePage) -> Unit,
    onOpenPlates: (Double) -> Unit,
) {
    // viewModel resolves through the current ViewModelStoreOwner, so under the same owner this is
    // the SessionViewModel instance the session screen uses, not a new one.
    val personalBests by viewModel<SessionViewModel>(factory = SessionViewModel.Factory).personalBests.collectAsStateWithLifecycle()
    val type = page.type
    val draft = page.draft
    // Passes a transform instead of a finished draft, so onUpdateDraft applies the change to the
    // draft it holds for this page's localId.
    fun update(transform: (SetDraft) -> SetDraft) = onUpdateDraft(page.localId, transform)
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Övning ${index + 1} av $total", style = MaterialTheme.typography.labelMedium)
        Text(page.name, style = MaterialTheme.typography.headlineSmall)
        page.lastPerformanceText?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        // Sets are sorted by order for display only; the page's own list is left as it is.
        page.doneSets.sortedBy { it.order }.forEach { set ->
            val best = if (type != null && set.reps != null) personalBests[type.id to set.reps] else null
            // Warm-ups and sets missing weight or reps are never marked, and the weight must be
            // strictly above the best. With a best of 100.0 for 5 reps, a 5-rep set at 100.0 gets
            // no PB but one at 102.5 does. With no best, any weight above 0 counts.
            val pb = !set.isWarmup && set.weight != null && set.reps != null && set.weight > (best ?: 0.0)
            Row(Modifier.fillMaxWidth().clickable { onEdit(page, set) }.padding(vertical = 6.dp)) {
                Text("Set ${set.order}", Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(set.describe())
                if (pb) Text("  PB", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
            }
        }
        // An unknown type shows weight and reps by default. Duration and distance need a known
        // type that tracks them.
        if (type == null || type.tracksWeight) {
            // A missing value counts as zero, and minus stops at zero. With weightStep 2.5 and no
            // weight, plus gives 2.5 and minus gives 0.0.
            Stepper("Vikt", draft.weight?.let { "${it.compact()} kg" },
                { update { it.copy(weight = ((it.weight ?: 0.0) - weightStep).coerceAtLeast(0.0)) } },
                { update { it.copy(weight = (it.weight ?: 0.0) + weightStep) } })
        }
        if (type == null || type.tracksReps) {
            Stepper("Reps", draft.reps?.toString(),
                { update { it.copy(reps = ((it.reps ?: 0) - 1).coerceAtLeast(0)) } },
                { update { it.copy(reps = (it.reps ?: 0) + 1) } })
        }
        // Time moves in 5-second steps and distance in 100-metre steps, and both are clamped at
        // zero like the others.
        if (type?.tracksDuration == true) {
            Stepper("Tid", draft.durationSeconds?.let { "$it s" },
                { update { it.copy(durationSeconds = ((it.durationSeconds ?: 0) - 5).coerceAtLeast(0)) } },
                { update { it.copy(durationSeconds = (it.durationSeconds ?: 0) + 5) } })
        }
        if (type?.tracksDistance == true) {
            Stepper("Distans", draft.distanceMeters?.let { "${it.compact()} m" },
                { update { it.copy(distanceMeters = ((it.distanceMeters ?: 0.0) - 100).coerceAtLeast(0.0)) } },
                { update { it.copy(distanceMeters = (it.distanceMeters ?: 0.0) + 100) } })
        }
        // Logging names only the page; what gets logged is the draft the caller holds for it.
        Button(onClick = { onLog(page.localId) }, modifier = Modifier.fillMaxWidth()) { Text("Logga set") }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { onOpenHistory(page) }) { Text("Tidigare pass") }
            // Opens the calculator at the draft weight, or at 0.0 when no weight is set yet.
            if (type == null || type.tracksWeight) OutlinedButton(onClick = { onOpenPlates(draft.weight ?: 0.0) }) { Text("Skivor") }
        }
    }
}

/**
 * The label is reused in the button content descriptions, e.g. "Minska Vikt", so each button is
 * announced together with its field.
 */
@Composable
private fun Stepper(label: String, value: String?, onMinus: () -> Unit, onPlus: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        IconButton(onClick = onMinus) { Icon(Icons.Default.Remove, contentDescription = "Minska $label") }
        // A null value shows a dash, so an unset field can be told apart from an explicit zero.
        Text(value ?: "–", style = MaterialTheme.typography.titleLarge)
        IconButton(onClick = onPlus) { Icon(Icons.Default.Add, contentDescription = "Öka $label") }
    }
}
