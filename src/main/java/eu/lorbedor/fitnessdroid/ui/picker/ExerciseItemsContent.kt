/*
 * Renders one exercise row of a lazy list as a full-width clickable Material surface, taking the
 * row from items at the index the list passes in and drawing it with ExerciseRowContent.
 */
package eu.lorbedor.fitnessdroid.ui.picker

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

class ExerciseItemsContent(
    private val items: List<ExerciseRow>,
    private val viewModel: PickerViewModel,
    private val onDone: () -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val row = items[index]
        // The click handler is remembered with viewModel, row and onDone as keys, so
        // recompositions reuse one instance until any of them changes.
        Surface(
            onClick = remember(viewModel, row, onDone) { ExerciseRowClick(viewModel, row, onDone) },
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colorScheme.surface,
        ) {
            ExerciseRowContent(row, viewModel)
        }
    }
}
