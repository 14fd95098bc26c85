/*
 * Renders the session screen body from the shared SessionUiState. When there are no exercise pages
 * it shows the empty state; otherwise it shows a pager with one page per exercise. Each page
 * receives the same viewModel, uiState, editTarget and plateWeight holders, so edits made on a
 * page flow back through that shared state.
 */
package eu.lorbedor.fitnessdroid.ui.session

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import eu.lorbedor.fitnessdroid.data.local.LocalSet

// Scaffold content of the session screen: the empty state, or the page dots, the horizontal
// exercise pager and an add-exercise button; the rest timer is overlaid when shown fullscreen.
@Composable
internal fun SessionScreenContent(
    padding: PaddingValues,
    onAddExercise: () -> Unit,
    uiState: State<SessionUiState>,
    fullscreenRest: Boolean,
    viewModel: SessionViewModel,
    editTarget: MutableState<Pair<ExercisePage, LocalSet>?>,
    plateWeight: MutableState<Double?>,
) {
    // Box children are drawn in order, so the rest overlay added last sits above the pager.
    Box(
        Modifier.fillMaxSize().padding(padding),
        contentAlignment = Alignment.TopStart,
    ) {
        if (uiState.value.pages.isEmpty()) {
            EmptySession(onAddExercise)
        } else {
            // The pageCount lambda re-reads the page list, so the pager follows added exercises.
            // Its state is remembered only inside this branch and resets after the list empties.
            val pager = rememberPagerState(pageCount = { uiState.value.pages.size })
            Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Arguments are the page total, the current page index and how many pages have at
                // least one done set; for example, 3 pages with sets done on 2 gives (3, current,
                // 2).
                PagerDots(
                    uiState.value.pages.size,
                    pager.currentPage,
                    uiState.value.pages.count { it.doneSets.isNotEmpty() },
                )
                // weight(1f) gives the pager all the height left between the dots and the button.
                HorizontalPager(state = pager, modifier = Modifier.weight(1f)) { page ->
                    ExercisePagerPage(
                        index = page,
                        viewModel = viewModel,
                        uiState = uiState,
                        editTarget = editTarget,
                        plateWeight = plateWeight,
                    )
                }
                FilledTonalButton(
                    onClick = onAddExercise,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                ) { Text("Add exercise") }
            }
        }
        if (fullscreenRest) {
            // The !! requires callers to pass fullscreenRest as true only while rest is non-null;
            // otherwise this throws.
            RestFullscreen(uiState.value.rest!!, viewModel::adjustRest, viewModel::skipRest)
        }
    }
}
