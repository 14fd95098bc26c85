/*
 * Holds the running rest as a nullable state flow, which is null when no rest is active. start
 * sets a RestState and launches a ticker that recomputes secondsLeft from the absolute end time
 * every 250 ms. adjust moves that end time, and dismiss cancels the ticker and clears the state.
 * At zero the ticker marks the rest finished, plays the alert chosen in settings, and clears the
 * state eight seconds later.
 */
package eu.lorbedor.fitnessdroid.data

import android.content.Context
import android.media.RingtoneManager
import android.os.VibrationEffect
import android.os.VibratorManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Rest-timer coordinator. Counts down the current rest, lets it be adjusted or dismissed,
 * and fires the configured alert when it reaches zero.
 */
class RestTimerController(
    private val context: Context,
    private val settingsStore: SettingsStore,
    private val scope: CoroutineScope,
) {
    private val _state = MutableStateFlow<RestState?>(null)
    val state: StateFlow<RestState?> = _state

    private var ticker: Job? = null

    /**
     * This runs inside scope, so the state is set only after settings are read; a null seconds
     * falls back to the configured default.
     */
    fun start(seconds: Int? = null) {
        scope.launch {
            val settings = settingsStore.settings.first()
            val total = seconds ?: settings.defaultRestSeconds
            _state.value = RestState(
                totalSeconds = total,
                endsAtEpochMs = System.currentTimeMillis() + total * 1000L,
                secondsLeft = total,
            )
            startTicker()
        }
    }

    fun adjust(deltaSeconds: Int) {
        val s = _state.value ?: return
        if (s.finished) return
        // Clamping to the current time means a large negative delta ends the rest at once rather
        // than in the past; secondsLeft is left for the next tick to recompute.
        val newEnd = maxOf(s.endsAtEpochMs + deltaSeconds * 1000L, System.currentTimeMillis())
        _state.value = s.copy(
            totalSeconds = maxOf(s.totalSeconds + deltaSeconds, 5),
            endsAtEpochMs = newEnd,
        )
    }

    fun dismiss() {
        ticker?.cancel()
        _state.value = null
    }

    private fun startTicker() {
        // Cancelling the old job first leaves a single loop writing the state.
        ticker?.cancel()
        ticker = scope.launch {
            while (true) {
                val s = _state.value ?: return@launch
                // Ceiling division of the remaining milliseconds: 1500 ms gives 2, 1 ms gives 1,
                // and 0 ms or less gives 0.
                val left = (((s.endsAtEpochMs - System.currentTimeMillis()) + 999) / 1000).coerceAtLeast(0L).toInt()
                if (left != s.secondsLeft) _state.value = s.copy(secondsLeft = left)
                if (left <= 0) {
                    _state.value = _state.value?.copy(secondsLeft = 0, finished = true)
                    alert()
                    break
                }
                delay(250L)
            }
            // Linger briefly on the finished state, then clear it.
            delay(8_000L)
            // Only a state that is still finished is cleared, so a newer rest is left alone.
            if (_state.value?.finished == true) _state.value = null
        }
    }

    private suspend fun alert() {
        when (settingsStore.settings.first().restAlert) {
            RestAlert.SOUND -> runCatching {
                val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                RingtoneManager.getRingtone(context, uri)?.play()
            }
            RestAlert.VIBRATE -> runCatching {
                val vm = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
                vm.defaultVibrator.vibrate(
                    VibrationEffect.createWaveform(longArrayOf(0, 350, 150, 350, 150, 500), -1),
                )
            }
            RestAlert.VISUAL, RestAlert.NONE -> Unit
        }
    }
}
