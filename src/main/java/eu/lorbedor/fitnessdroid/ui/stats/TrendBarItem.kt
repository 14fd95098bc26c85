/*
 * Draws one 38 dp column of a volume trend chart for the trend bar at the given index. The column
 * holds an optional volume figure, a bar scaled against the shared max, and the bar's label. A bar
 * reaches the full 64 dp when its volume equals max.
 */
package eu.lorbedor.fitnessdroid.ui.stats

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import eu.lorbedor.fitnessdroid.data.StatsBundle

class TrendBarItem(
    private val stats: StatsBundle,
    private val max: Double,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val b = stats.trend[index]
        Column(
            modifier = Modifier.width(38.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Zero or negative volumes show no figure. Volumes of 1000 kg or more show whole
            // tonnes, so 2500 kg becomes "2t". Smaller volumes show whole kilograms, such as 750.
            if (b.volumeKg > 0) {
                Text(
                    text = if (b.volumeKg >= 1000) "${(b.volumeKg / 1000).toInt()}t"
                    else "${b.volumeKg.toInt()}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // Height is 64 dp times volume divided by max, with a 2 dp minimum so empty bars stay
            // visible. For example, 32 kg with a max of 64 gives 32 dp. Empty bars use a fainter
            // alpha.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(((64f * (b.volumeKg / max)).toFloat().dp).coerceAtLeast(2.dp))
                    .background(
                        MaterialTheme.colorScheme.primary.copy(
                            alpha = if (b.volumeKg > 0) 0.85f else 0.25f,
                        ),
                        MaterialTheme.shapes.extraSmall,
                    ),
            )
            Text(
                text = b.label,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
