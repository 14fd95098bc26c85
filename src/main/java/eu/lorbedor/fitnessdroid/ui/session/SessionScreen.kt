/*
 * Hosts the active session: a top bar with the name, a running clock and the complete action, the
 * page content, and the rest timer as either a bottom banner or fullscreen, as the settings
 * choose. Which dialog is open is kept in local state: the set being edited, the weight for the
 * plate calculator and the confirm flag. Each dialog is drawn after the Scaffold while its state
 * is set. Completing goes through CompleteDialog, which passes only a changed duration or start to
 * completeSession, together with onDone.
 */
package eu.lorbedor.fitnessdroid.ui.session

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import eu.lorbedor.fitnessdroid.data.RestTimerStyle
import eu.lorbedor.fitnessdroid.data.local.CachedExerciseType
import eu.lorbedor.fitnessdroid.data.local.LocalSet
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay

/** The active session: its exercises in a pager, the rest timer, and completing it. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SessionScreen(
    onAddExercise: () -> Unit,
    onDone: () -> Unit,
    model: SessionViewModel = viewModel(factory = SessionViewModel.Factory),
) {
    val uiState = model.uiState.collectAsStateWithLifecycle()
    val sheet by model.historySheet.collectAsStateWithLifecycle()
    val editTarget = remember { mutableStateOf<Pair<ExercisePage, LocalSet>?>(null) }
    val plateWeight = remember { mutableStateOf<Double?>(null) }
    val confirmComplete = remember { mutableStateOf(false) }
    // Ticks once a second so the elapsed clock and the complete dialog see a fresh time. The loop
    // ends when produceState leaves composition.
    val now by produceState(System.currentTimeMillis()) { while (true) { delay(1_000); value = System.currentTimeMillis() } }
    val state = uiState.value
    val rest = state.rest
    // The style decides where the timer goes: BANNER puts it in bottomBar, and any other style
    // passes a fullscreen flag to the content instead.
    val banner = state.settings.restTimerStyle == RestTimerStyle.BANNER

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(state.sessionName)
                        // Elapsed time appears only once the session has an id, and it is measured
                        // from startedAtEpochMs.
                        if (state.sessionId != null) Text(elapsed((now - state.startedAtEpochMs) / 1000), style = MaterialTheme.typography.labelMedium)
                    }
                },
                actions = { if (state.sessionId != null) ConfirmCompleteButton(confirmComplete) },
            )
        },
        bottomBar = { if (rest != null && banner) RestBanner(rest, model::adjustRest, model::skipRest) },
    ) { padding ->
        SessionScreenContent(padding, onAddExercise, uiState, rest != null && !banner, model, editTarget, plateWeight)
    }

    if (confirmComplete.value) {
        // The dialog is closed first, and then the chosen values and onDone go to completeSession.
        CompleteDialog(state.startedAtEpochMs, now, onDismiss = { confirmComplete.value = false }) { duration, start ->
            confirmComplete.value = false
            model.completeSession(duration, start, onDone)
        }
    }
    // Save and delete both act on the set's id and then clear editTarget, which removes the
    // dialog; dismiss only clears it.
    editTarget.value?.let { (page, set) ->
        EditSetDialog(
            set,
            page.type,
            onSave = { model.saveEditedSet(set.id, it); editTarget.value = null },
            onDelete = { model.deleteSet(set.id); editTarget.value = null },
            onDismiss = { editTarget.value = null },
        )
    }
    // The calculator gets its custom bars from the settings and clears plateWeight to close.
    plateWeight.value?.let { PlateCalculatorDialog(it, state.settings.customBarWeights) { plateWeight.value = null } }
    sheet?.let { ExerciseHistorySheet(it, model::closeExerciseHistory) }
}

/**
 * Hours appear only from one hour up: 3725 s gives 1:02:05, and 125 s gives 2:05.
 */
private fun elapsed(seconds: Long) =
    if (seconds >= 3600) "%d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60) else "%d:%02d".format(seconds / 60, seconds % 60)

/** Completes the session; a changed duration or start is passed on, an unchanged one is not. */
@Composable
private fun CompleteDialog(startedAt: Long, now: Long, onDismiss: () -> Unit, onComplete: (Int?, Long?) -> Unit) {
    val zone = ZoneId.systemDefault()
    val startTime = Instant.ofEpochMilli(startedAt).atZone(zone)
    // Both baselines are remembered on first composition, so the ticking now does not change them
    // while the dialog is open. They also serve to detect whether the user edited anything.
    val minutes = remember { ((now - startedAt) / 60_000).toString() }
    val clock = remember { startTime.format(DateTimeFormatter.ofPattern("HH:mm")) }
    var minutesText by remember { mutableStateOf(minutes) }
    var clockText by remember { mutableStateOf(clock) }
    // LocalTime.parse accepts ISO times such as 07:05. Any other text gives null, which disables
    // the confirm button.
    val editedStart = runCatching { LocalTime.parse(clockText) }.getOrNull()
    // Duration is sent in seconds only when the text differs from the first value, so 47 edited to
    // 50 gives 3000. Start is sent only when the clock text changed; with(LocalTime) keeps the
    // original date and zone, so 18:10 edited to 18:00 gives 18:00 on the same day, in epoch ms.
    // Unchanged fields are passed as null.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Avsluta passet?") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(minutesText, { minutesText = it }, label = { Text("Längd (min)") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                OutlinedTextField(clockText, { clockText = it }, label = { Text("Start (tt:mm)") }, singleLine = true)
            }
        },
        confirmButton = {
            Button(
                enabled = minutesText.toIntOrNull() != null && editedStart != null,
                onClick = {
                    onComplete(
                        minutesText.takeIf { it != minutes }?.toInt()?.times(60),
                        editedStart?.takeIf { clockText != clock }?.let { startTime.with(it).toInstant().toEpochMilli() },
                    )
                },
            ) { Text("Avsluta") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Avbryt") } },
    )
}

/** Corrects or deletes a logged set; it offers the fields the exercise tracks, as the draft's steppers do. */
@Composable
private fun EditSetDialog(set: LocalSet, type: CachedExerciseType?, onSave: (SetDraft) -> Unit, onDelete: () -> Unit, onDismiss: () -> Unit) {
    // Fields start from the set, and are empty where a value is null. Fields hidden for this type
    // keep these start values and are parsed back from them on save.
    var weight by remember { mutableStateOf(set.weight?.compact() ?: "") }
    var reps by remember { mutableStateOf(set.reps?.toString() ?: "") }
    var seconds by remember { mutableStateOf(set.durationSeconds?.toString() ?: "") }
    var meters by remember { mutableStateOf(set.distanceMeters?.compact() ?: "") }
    // Saving accepts a comma as the decimal mark, so 62,5 becomes 62.5. Blank or unreadable text
    // becomes null, and the set's rpe is carried over as is.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Rätta set ${set.order}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Visibility follows the same rule as the page steppers: weight and reps are shown
                // unless the type says otherwise, and duration and distance only for a known type
                // that tracks them.
                if (type == null || type.tracksWeight) OutlinedTextField(weight, { weight = it }, label = { Text("Vikt (kg)") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                if (type == null || type.tracksReps) OutlinedTextField(reps, { reps = it }, label = { Text("Reps") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                if (type?.tracksDuration == true) OutlinedTextField(seconds, { seconds = it }, label = { Text("Tid (s)") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                if (type?.tracksDistance == true) OutlinedTextField(meters, { meters = it }, label = { Text("Distans (m)") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                // Deleting asks for no confirmation here; onDelete is called directly.
                TextButton(onClick = onDelete) { Text("Radera set") }
            }
        },
        confirmButton = {
            Button(onClick = {
                onSave(SetDraft(weight.replace(',', '.').toDoubleOrNull(), reps.toIntOrNull(), seconds.toIntOrNull(), meters.replace(',', '.').toDoubleOrNull(), set.rpe))
            }) { Text("Spara") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Avbryt") } },
    )
}
