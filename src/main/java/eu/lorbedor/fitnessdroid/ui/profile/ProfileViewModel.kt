/*
 * Keeps the profile screen's state in three state flows and loads it once on construction. Each
 * successful add, update or delete of a measurement reloads the profile and measurements. A failed
 * write shows a message instead of reloading. A failed read is ignored and keeps the previous
 * value.
 */
package eu.lorbedor.fitnessdroid.ui.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import eu.lorbedor.fitnessdroid.data.AuthRepository
import eu.lorbedor.fitnessdroid.data.BodyMeasurement
import eu.lorbedor.fitnessdroid.data.GymApi
import eu.lorbedor.fitnessdroid.data.GymRepository
import eu.lorbedor.fitnessdroid.data.Profile
import eu.lorbedor.fitnessdroid.ui.appContainer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class ProfileViewModel(
    private val gymApi: GymApi,
    private val auth: AuthRepository,
    private val repo: GymRepository,
) : ViewModel() {
    val profile = MutableStateFlow<Profile?>(null)
    val measurements = MutableStateFlow<List<BodyMeasurement>>(emptyList())
    /**
     * Holds user-facing feedback; it is set but never cleared here.
     */
    val message = MutableStateFlow<String?>(null)

    init {
        load()
    }

    fun load() {
        viewModelScope.launch {
            // Each fetch is guarded separately, so a failed profile request still lets the
            // measurements load.
            runCatching { profile.value = gymApi.myProfile() }
            // The repository's order is reversed before it is stored.
            runCatching { measurements.value = repo.fetchBodyMeasurements().reversed() }
        }
    }

    fun addWeight(
        weightKg: Double,
        dateIso: String,
        muscle: Double?,
        fat: Double?,
        water: Double?,
    ) {
        viewModelScope.launch {
            try {
                repo.addBodyMeasurement(weightKg, dateIso, muscle, fat, water)
                message.value = "Vikten sparad"
                // This reload runs only if the write didn't throw.
                load()
            } catch (e: Exception) {
                message.value = "Kunde inte spara — offline?"
            }
        }
    }

    fun updateMeasurement(
        id: String,
        weightKg: Double,
        dateIso: String,
        muscle: Double?,
        fat: Double?,
        water: Double?,
    ) {
        viewModelScope.launch {
            try {
                repo.updateBodyMeasurement(
                    id,
                    weightKg,
                    dateIso,
                    muscle ?: -1.0,
                    fat ?: -1.0,
                    water ?: -1.0,
                )
                // Unlike addWeight, a successful update sets no message.
                load()
            } catch (e: Exception) {
                message.value = "Kunde inte uppdatera — offline?"
            }
        }
    }

    fun deleteMeasurement(id: String) {
        viewModelScope.launch {
            try {
                repo.deleteBodyMeasurement(id)
                load()
            } catch (e: Exception) {
                message.value = "Kunde inte ta bort — offline?"
            }
        }
    }

    fun logout() {
        // Logout runs in this view model's scope and leaves the loaded profile and measurements as
        // they are.
        viewModelScope.launch { auth.logout() }
    }

    companion object {
        val Factory: ViewModelProvider.Factory =
            viewModelFactory {
                initializer {
                    val container = appContainer()
                    ProfileViewModel(container.gymApi, container.authRepository, container.gymRepository)
                }
            }
    }
}
