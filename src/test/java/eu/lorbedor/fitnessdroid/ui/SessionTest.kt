/*
 * Walks through workout sessions in the UI. The tests log a template session from the steppers and
 * check its rest and plate views, then build a free session from the exercise picker, correct it,
 * complete it and check it on the server. They also cover the picker's filters and favourite
 * toggle, and what the picker does once the session it would add to is gone. press finds icon
 * buttons by content description, and absent waits for a text to disappear.
 */
package eu.lorbedor.fitnessdroid.ui

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.espresso.Espresso
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionTest : AppTest() {
    private fun press(description: String) = compose.onNode(hasContentDescription(description)).performClick()

    /**
     * Waits up to 10 seconds for no node with exactly this text, and fails the test if one stays.
     */
    private fun absent(text: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    @Test fun aCardSessionLogsASetFromTheSteppersRestsAndShowsPlates() {
        login()
        launch()
        tap("Överkropp")
        await("Övning 1 av 3")
        await("Bänkpress")
        // Two weight increases and one reps decrease; the weight then shows 25 kg and the logged
        // set reads 25 kg × 7.
        press("Öka Vikt")
        press("Öka Vikt")
        press("Minska Reps")
        await("25 kg")
        tap("Logga set")
        await("Hoppa över")
        await("Vila")
        tap("Hoppa över")
        // Skipping must close the rest view before the logged set is looked for.
        absent("Hoppa över")
        await("25 kg × 7")
        tap("Skivor")
        await("Skivor för 25 kg")
        await("2.5 kg per sida")
        await("10 + 2.5 kg per sida")
        await("5 kg per sida")
        tap("Stäng")
        // One step down changes the plate list to 22.5 kg.
        press("Minska Vikt")
        tap("Skivor")
        await("Skivor för 22.5 kg")
        await("1.25 kg per sida")
    }

    @Test fun aFreeSessionIsPickedCorrectedCompletedAndSynced() {
        login()
        launch()
        tap("Starta fritt pass")
        tap("Lägg till övning")
        compose.onNode(hasSetTextAction()).performTextInput("knäb")
        await("Knäböj")
        absent("Bänkpress")
        // KG is looked up in the unmerged tree because its text sits inside a merged node; the
        // click brings up the exercise's last result.
        compose.onNode(hasText("KG"), useUnmergedTree = true).performClick()
        await("Senast: 102.5 kg × 5")
        tap("Logga set")
        tap("Hoppa över")
        tap("Logga set")
        tap("Hoppa över")
        await("Set 2")
        // Set 1 was logged at 102.5 × 5 and is corrected to 3 reps, and Set 2 is then deleted, so
        // one set of this exercise should reach the server.
        tap("Set 1")
        compose.onNode(hasSetTextAction() and hasText("Reps")).performTextReplacement("3")
        tap("Spara")
        await("102.5 kg × 3")
        tap("Set 2")
        tap("Radera set")
        absent("Set 2")

        tap("Tidigare pass")
        await("Historik – Knäböj")
        await("Tyngsta lyft, 3 månader")
        // The system back press closes the history view without leaving the session.
        Espresso.pressBack()
        absent("Historik – Knäböj")

        tap("Add exercise")
        compose.onNode(hasSetTextAction()).performTextInput("löpb")
        tap("Löpband")
        await("Övning 1 av 2")
        // A swipe left on the root moves from the first exercise card to the second.
        compose.onRoot().performTouchInput { swipeLeft() }
        await("Övning 2 av 2")
        tap("Logga set")
        tap("Hoppa över")
        tap("Set 1")
        compose.onNode(hasSetTextAction() and hasText("Distans (m)")).performTextReplacement("3200")
        tap("Spara")
        await("3200 m", substring = true)

        tap("Terminer")
        tap("Avsluta")
        await("Starta fritt pass")
        // Session ids on the server only grow, so the highest id is the session just completed;
        // the wait covers the sync delay.
        until { server.data.sessions.maxBy { it.id }.status == "completed" }
        val remote = server.data.sessions.maxBy { it.id }
        // 3 reps at 102.5 kg confirms that both the correction and the deletion were replayed.
        assertEquals(listOf(3 to 102.5), remote.exercises.first().sets.map { it.reps to it.weight })
        assertEquals(listOf(3200.0), remote.exercises.last().sets.map { it.distanceMeters })
        tap("Historik")
        await("2 övningar · 2 set", substring = true)
    }

    @Test fun thePickerFiltersByGroupAndMuscleAndTogglesFavourites() {
        login()
        launch()
        tap("Starta fritt pass")
        tap("Lägg till övning")
        await("Armar")
        // More than one node carries this text, so the first one is clicked.
        compose.onAllNodes(hasText("Armar"))[0].performClick()
        await("Bicepscurl")
        absent("Knäböj")
        tap("Biceps")
        await("Chins")
        absent("Bänkpress")
        press("Gör Bicepscurl till favorit")
        // The favourite button's description flips once the toggle takes effect.
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("Ta bort Bicepscurl från favoriter")).fetchSemanticsNodes().isNotEmpty() }
        // Waits until id 7 appears in the server's favourites.
        until { 7 in server.data.favoriteExercises().map { it["id"] } }
        tap("Bicepscurl")
        await("Övning 1 av 1")
    }

    @Test fun thePickerAddsNothingWithoutAnActiveSession() {
        login()
        launch()
        tap("Starta fritt pass")
        tap("Lägg till övning")
        await("Knäböj")
        val id = runBlocking { c.gymRepository.activeSession.first()!!.id }
        // The session is completed through the repository while the picker is open, so the UI
        // still offers exercises.
        runBlocking { c.gymRepository.completeSession(id) }
        tap("Knäböj")
        compose.waitForIdle()
        await("Sök övning")
        // No exercise was attached to the finished session, and the picker stays on its search
        // screen.
        runBlocking { assertEquals(0, c.database.sessionDao().exerciseCount(id)) }
    }
}
