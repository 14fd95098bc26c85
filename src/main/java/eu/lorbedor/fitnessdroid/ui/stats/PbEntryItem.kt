/*
 * Renders the personal-best entry at a given index as a full-width card, reading from the list
 * given at construction.
 */
package eu.lorbedor.fitnessdroid.ui.stats

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import eu.lorbedor.fitnessdroid.data.PbEntry

class PbEntryItem(private val items: List<PbEntry>) :
    @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be valid for items; the caller's item count has to match this list, or
        // the lookup throws.
        val e = items[index]
        Card(modifier = Modifier.fillMaxWidth()) { PbEntryCardContent(e) }
    }
}
