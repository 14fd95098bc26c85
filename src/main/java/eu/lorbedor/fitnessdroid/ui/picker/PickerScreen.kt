/*
 * Shows the exercise picker: a search field, a row of muscle groups, a row of muscles that appears
 * only while musclesInGroup has entries, and the list of matching exercises, all drawn from one
 * PickerViewModel state. Typing goes to the model through onQueryChange. The group, muscle and
 * exercise items are built by separate content classes that receive the model, and the exercise
 * items also receive onDone.
 */
package eu.lorbedor.fitnessdroid.ui.picker

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

/** Search, filter by muscle group and muscle, and pick an exercise for the active session. */
@Composable
fun PickerScreen(onDone: () -> Unit, model: PickerViewModel = viewModel(factory = PickerViewModel.Factory)) {
    // The State object is kept as well as its value because the group and muscle item content
    // receive it and read the state through it themselves.
    val uiState = model.uiState.collectAsStateWithLifecycle()
    val state = uiState.value
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            state.query, model::onQueryChange, Modifier.fillMaxWidth().padding(top = 8.dp),
            label = { Text("Sök övning") }, singleLine = true,
        )
        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Each lazy row and list builds its keys from item ids, and Compose requires keys to
            // be unique within one list, so two groups with the same id would fail at runtime.
            items(state.groups.size, GroupItemsKey({ it.id }, state.groups), GroupItemsContentType(GroupItemsNullContentType, state.groups)) { index ->
                GroupItemsContent(state.groups, model, uiState).invoke(this, index)
            }
        }
        // When musclesInGroup is empty, the second row is left out rather than drawn empty.
        if (state.musclesInGroup.isNotEmpty()) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                items(state.musclesInGroup.size, MuscleItemsKey({ it.id }, state.musclesInGroup), MuscleItemsContentType(MuscleItemsNullContentType, state.musclesInGroup)) { index ->
                    MuscleItemsContent(state.musclesInGroup, model, uiState).invoke(this, index)
                }
            }
        }
        // weight(1f) gives the exercise list all the height left after the field and rows, so it
        // scrolls inside the column instead of pushing them off screen.
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(bottom = 16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            items(state.exercises.size, ExerciseItemsKey({ it.id }, state.exercises), ExerciseItemsContentType(ExerciseItemsNullContentType, state.exercises)) { index ->
                ExerciseItemsContent(state.exercises, model, onDone).invoke(this, index)
            }
        }
    }
}
