/*
 * Draws one muscle of a lazy list as a filter chip labelled by MuscleChipLabel, taking the muscle
 * from items at the given index.
 */
package eu.lorbedor.fitnessdroid.ui.picker

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import eu.lorbedor.fitnessdroid.data.local.CachedMuscle

class MuscleItemsContent(
    private val items: List<CachedMuscle>,
    private val viewModel: PickerViewModel,
    private val uiState: State<PickerUiState>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val muscle = items[index]
        // Selected only while the state's selectedMuscleId equals this muscle's id; reading
        // uiState.value here recomposes the chip when it changes.
        val isSelected = uiState.value.selectedMuscleId == muscle.id
        FilterChip(
            selected = isSelected,
            onClick = remember(viewModel, muscle) { MuscleChipClick(viewModel, muscle) },
            label = MuscleChipLabel(muscle),
        )
    }
}
