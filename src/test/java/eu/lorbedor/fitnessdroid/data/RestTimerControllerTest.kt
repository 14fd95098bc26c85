/*
 * Tests the container's rest timer in real time: countdown, finishing, adjusting and dismissing,
 * and whether the chosen RestAlert makes the device vibrate. ShadowVibrator records the vibration,
 * and `awaitState` polls the timer's state flow every 20 ms until a condition holds.
 */
package eu.lorbedor.fitnessdroid.data

import android.content.Context
import android.os.VibratorManager
import androidx.test.core.app.ApplicationProvider
import eu.lorbedor.fitnessdroid.AppContainer
import eu.lorbedor.fitnessdroid.FitnessDroidApplication
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVibrator

@RunWith(RobolectricTestRunner::class)
class RestTimerControllerTest {
    private val app = ApplicationProvider.getApplicationContext<FitnessDroidApplication>()
    private lateinit var c: AppContainer

    /**
     * `ShadowVibrator.reset` clears what an earlier test vibrated, so `pattern` and `isVibrating`
     * reflect this test only.
     */
    @Before fun setUp() { c = app.container; ShadowVibrator.reset() }

    @After fun tearDown() { c.appScope.cancel() }

    private fun vibrator() = shadowOf((app.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator)

    /** Waits up to 5 s of real time for the timer to reach a state. */
    private fun awaitState(reached: (RestState?) -> Boolean): RestState? {
        val until = System.currentTimeMillis() + 5_000
        while (!reached(c.restTimer.state.value)) {
            // `check` fails the test after 5 000 ms and puts the last state seen into the message.
            check(System.currentTimeMillis() < until) { "timer state stayed ${c.restTimer.state.value}" }
            Thread.sleep(20)
        }
        return c.restTimer.state.value
    }

    @Test fun countsDownToZeroAndVibrates() {
        runBlocking { c.settingsStore.setRestAlert(RestAlert.VIBRATE) }
        c.restTimer.start(2)
        val first = awaitState { it != null }!!
        assertEquals(2, first.totalSeconds)
        // The first state seen may already have ticked once, so `secondsLeft` is 2 or 1.
        assertTrue(first.secondsLeft in 1..2)
        awaitState { it?.secondsLeft == 1 }
        val done = awaitState { it?.finished == true }!!
        assertEquals(0, done.secondsLeft)
        // Vibration can start after `finished` is set, so the test waits for a recorded pattern
        // before comparing it.
        awaitState { vibrator().pattern != null }
        assertArrayEquals(longArrayOf(0, 350, 150, 350, 150, 500), vibrator().pattern)
    }

    @Test fun adjustNeverEndsBeforeNowAndSilentAlertDoesNotVibrate() {
        runBlocking { c.settingsStore.setRestAlert(RestAlert.NONE) }
        c.restTimer.start(60)
        val started = awaitState { it != null }!!
        c.restTimer.adjust(30)
        // `adjust(30)` moves the end 30 000 ms later than the state first seen.
        assertEquals(started.endsAtEpochMs + 30_000, c.restTimer.state.value!!.endsAtEpochMs)
        val before = System.currentTimeMillis()
        // Cutting 600 s from a timer with about 90 s left places the end between the clock reads
        // taken around the call, not in the past. `totalSeconds` then reads 5.
        c.restTimer.adjust(-600)
        val cut = c.restTimer.state.value!!
        assertTrue(cut.endsAtEpochMs in before..System.currentTimeMillis())
        assertEquals(5, cut.totalSeconds)
        awaitState { it?.finished == true }
        // The short sleep gives a late vibration time to start before the test checks that
        // RestAlert.NONE produced none.
        Thread.sleep(100)
        assertFalse(vibrator().isVibrating)
        c.restTimer.dismiss()
        // `dismiss` sets the state back to null.
        assertEquals(null, c.restTimer.state.value)
    }
}
