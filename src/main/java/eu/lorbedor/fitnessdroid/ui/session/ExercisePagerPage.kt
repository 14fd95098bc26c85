/*
 * Renders the session's exercise page at the given index through ExercisePageContent. Draft, log
 * and history actions call the view model directly; edit and plate requests only write
 * caller-owned state holders.
 */
package eu.lorbedor.fitnessdroid.ui.session

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import eu.lorbedor.fitnessdroid.data.local.LocalSet

@Composable
fun PagerScope.ExercisePagerPage(
    index: Int,
    viewModel: SessionViewModel,
    uiState: State<SessionUiState>,
    editTarget: MutableState<Pair<ExercisePage, LocalSet>?>,
    plateWeight: MutableState<Double?>,
) {
    // index must lie within pages, since the list is indexed directly.
    val page = uiState.value.pages[index]
    ExercisePageContent(
        page = page,
        index = index,
        total = uiState.value.pages.size,
        weightStep = uiState.value.settings.weightStep,
        onUpdateDraft = viewModel::updateDraft,
        onLog = viewModel::logSet,
        onEdit = { exercisePage, set -> editTarget.value = exercisePage to set },
        onOpenHistory = viewModel::openExerciseHistory,
        onOpenPlates = { plateWeight.value = it },
    )
}
