/*
 * Draws one muscle group of a lazy list as a filter chip with a label and a leading icon, taking
 * the group from items at the given index.
 */
package eu.lorbedor.fitnessdroid.ui.picker

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import eu.lorbedor.fitnessdroid.data.local.CachedMuscleGroup

class GroupItemsContent(
    private val items: List<CachedMuscleGroup>,
    private val viewModel: PickerViewModel,
    private val uiState: State<PickerUiState>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val group = items[index]
        // Reading uiState.value here recomposes the chip when the state changes, so it shows as
        // selected exactly while selectedGroupId equals this group's id.
        val isSelected = uiState.value.selectedGroupId == group.id
        FilterChip(
            selected = isSelected,
            onClick = remember(viewModel, group) { GroupChipClick(viewModel, group) },
            label = GroupChipLabel(group),
            leadingIcon = GroupChipIcon(group),
        )
    }
}
