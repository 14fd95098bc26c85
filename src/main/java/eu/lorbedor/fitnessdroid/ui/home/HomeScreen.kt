package eu.lorbedor.fitnessdroid.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import eu.lorbedor.fitnessdroid.data.SyncStatus

/** Greeting, sync status, the update banner, and the ways into a session. */
@Composable
fun HomeScreen(
    onOpenSession: () -> Unit,
    model: HomeViewModel = viewModel(factory = HomeViewModel.Factory),
) {
    val state by model.uiState.collectAsStateWithLifecycle()
    val displayName by model.displayName.collectAsStateWithLifecycle()
    val update by model.updateState.collectAsStateWithLifecycle()

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Text("Hej ${displayName ?: state.username}!", style = MaterialTheme.typography.headlineSmall)
            Text(
                when (state.syncStatus) {
                    SyncStatus.SYNCED -> "Allt är synkat"
                    SyncStatus.PENDING -> "Synkar… ${state.pendingCount} ändringar kvar"
                    SyncStatus.OFFLINE -> "Offline — ${state.pendingCount} ändringar väntar"
                    SyncStatus.ERROR -> "Synkfel — ${state.pendingCount} ändringar väntar, försöker igen"
                },
                style = MaterialTheme.typography.bodySmall,
                color = if (state.syncStatus == SyncStatus.ERROR) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        update?.let { u -> item { UpdateBanner(u, model::startUpdate) } }
        if (state.hasActiveSession) {
            item {
                Button(onClick = onOpenSession, modifier = Modifier.fillMaxWidth()) { Text("Fortsätt passet") }
            }
        } else {
            item {
                Button(onClick = { model.startFree(onOpenSession) }, modifier = Modifier.fillMaxWidth()) { Text("Starta fritt pass") }
            }
            if (state.startCards.isNotEmpty()) {
                item { Text("Starta från mall eller favorit", style = MaterialTheme.typography.titleSmall) }
            }
            items(state.startCards.sortedBy { it.sortOrder }, key = { it.key }) { card ->
                Card(onClick = { model.startFromCard(card, onOpenSession) }, modifier = Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(14.dp)) {
                        Text(card.title, style = MaterialTheme.typography.titleSmall)
                        Text(card.subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        }
    }
}

@Composable
private fun UpdateBanner(state: UpdateState, onInstall: () -> Unit) {
    Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer), modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            when (state) {
                is UpdateState.Available -> Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Version ${state.info.versionName} finns", Modifier.weight(1f))
                    OutlinedButton(onClick = onInstall) { Text("Installera") }
                }
                is UpdateState.Downloading -> {
                    Text("Laddar ner uppdateringen… ${(state.progress * 100).toInt()} %")
                    LinearProgressIndicator(progress = { state.progress }, modifier = Modifier.fillMaxWidth())
                }
                is UpdateState.Failed -> Text(state.message, color = MaterialTheme.colorScheme.error)
            }
        }
    }
}
