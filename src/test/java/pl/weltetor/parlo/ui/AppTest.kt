/*
 * Drives the real activity through Compose semantics: each test stores progress, starts the
 * activity so that it is read, taps by visible text and checks the Polish labels. The tests cover
 * the home screen counts, settings kept across restarts, the speech mode line, leaving a session,
 * the self-graded drill without a recognizer, and the result card after recognized speech. The
 * previous scenario is closed before each new start and after each test.
 */
package pl.weltetor.parlo.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import pl.weltetor.parlo.Device
import pl.weltetor.parlo.MainActivity
import pl.weltetor.parlo.core.CardState
import pl.weltetor.parlo.data.Progress
import pl.weltetor.parlo.data.ProgressStore

/** The screens, through MainActivity's UI. */
@RunWith(AndroidJUnit4::class)
class AppTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Seeded due dates and streak days are set relative to the real current date.
     */
    private val today = LocalDate.now()
    private var scenario: ActivityScenario<MainActivity>? = null

    /**
     * Progress is saved before launch because a fresh start is how a test brings stored state onto
     * the screen.
     */
    private fun start(progress: Progress? = null) {
        progress?.let { ProgressStore(Device.app).saveProgress(it) }
        scenario?.close()
        scenario = Device.start()
        compose.waitForIdle()
    }

    @After fun close() { scenario?.close() }

    /**
     * A known card due on the given day, with a 3-day interval and one repetition.
     */
    private fun card(id: String, due: LocalDate = today) = id to CardState(id, due.toString(), 3, 1)
    private fun shown(text: String) = compose.onNodeWithText(text).assertExists()
    private fun bounds(text: String) = compose.onNodeWithText(text).getBoundsInRoot()
    /**
     * waitForIdle lets recomposition finish before the next lookup.
     */
    private fun tap(text: String) {
        compose.onNodeWithText(text).performScrollTo().performClick()
        compose.waitForIdle()
    }
    /**
     * Goes through the dispatcher, so the screens' back callbacks run as they do for system back.
     */
    private fun systemBack() = scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun homeShowsStreakCountsGoalAndWhatTheStartButtonCanDo() {
        val days = listOf(today.minusDays(2), today.minusDays(1), today).map { it.toString() }
        // Three consecutive days ending today make a streak of 3; s05 and s06 are both known, and
        // today's 2 is s05, which is due, plus one new sentence.
        start(Progress(mapOf(card("s05"), card("s06", today.plusDays(3))), days))
        shown("Seria: 3 dni")
        shown("Na dziś: 2 zdań · poznane: 2/12")
        shown("Dzisiejszy cel nowych zdań: 0/1")
        shown("Zacznij sesję")
        // The screen's parts stand one below another.
        assertTrue(bounds("Parlo").bottom <= bounds("Seria: 3 dni").top)
        assertTrue(bounds("Seria: 3 dni").bottom <= bounds("Zacznij sesję").top)

        // A card first recalled today meets the goal of one, and nothing is due, so the day is
        // done.
        val recalled = CardState("s01", today.plusDays(1).toString(), 1, 1, recalledOn = today.toString())
        start(Progress(mapOf("s01" to recalled)))
        shown("Dzisiejszy cel nowych zdań: 1/1")
        shown("Na dziś wszystko zrobione")

        // All twelve ids known and none due: no new sentence and nothing to practise.
        val allKnown = (1..12).associate { card("s%02d".format(it), today.plusDays(2)) }
        start(Progress(allKnown))
        shown("Brak nowych zdań do ćwiczenia.")
        shown("Brak zdań do ćwiczenia")
    }

    @Test
    fun settingsAreSavedAndReadBackAtTheNextStart() {
        start()
        tap("Ustawienia")
        // The first slider sets the daily goal of new sentences to 4, the second the model's
        // speech rate to 0.8.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(4f) }
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[1]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.8f) }
        shown("Dzienny cel nowych zdań: 4")
        shown("Tempo wymowy wzorca: 0.8×")
        shown("Tryb: wspólne nagranie i rozpoznawanie (Android 13+).")
        tap("Wróć")
        shown("Dzisiejszy cel nowych zdań: 0/4")

        // After the restart, today's plan has four new sentences, so the settings were stored.
        start()
        shown("Na dziś: 4 zdań · poznane: 0/12")
        tap("Ustawienia")
        shown("Tempo wymowy wzorca: 0.8×")
        systemBack()
        shown("Zacznij sesję")
    }

    @Test
    fun speechModeLineShowsTheClassicModeUntilItIsReset() {
        // With shared_recording_broken set before launch, settings show the classic mode until the
        // button clears it.
        Device.app.getSharedPreferences("parlo_speech", 0).edit().putBoolean("shared_recording_broken", true).commit()
        start()
        tap("Ustawienia")
        shown("Tryb: klasyczny — rozpoznawanie bez nagrania do odsłuchu.")
        tap("Spróbuj znów wspólnego nagrania")
        tap("Wróć")
        tap("Ustawienia")
        shown("Tryb: wspólne nagranie i rozpoznawanie (Android 13+).")
    }

    @Test
    fun sessionOpensWithItsCounterAndLeavesByButtonOrBack() {
        // One due card and one new sentence make a session of two.
        start(Progress(mapOf(card("s05"))))
        tap("Zacznij sesję")
        shown("1/2")
        shown("Nazywam się Anna.")
        tap("Zakończ")
        shown("Zacznij sesję")
        tap("Zacznij sesję")
        shown("1/2")
        systemBack()
        shown("Zacznij sesję")
    }

    @Test
    fun manualDrillGradesAReviewAndOffersANewSentenceOnlyNotRemembered() {
        start(Progress(mapOf(card("s05"))))
        tap("Zacznij sesję")
        // No recognizer is registered, so the drill is self-graded, and grade buttons appear only
        // once the answer is shown.
        shown("Na tym telefonie nie ma usługi rozpoznawania mowy. Możesz ćwiczyć na głos i ocenić się samodzielnie.")
        assertTrue(compose.onAllNodesWithText("Dobrze").fetchSemanticsNodes().isEmpty())
        tap("🔊 Pokaż i odsłuchaj")
        shown("Mi chiamo Anna.")
        listOf("Nie pamiętam", "Trudno", "Dobrze").forEach(::shown)
        tap("Łatwo")
        // Łatwo on the 3-day card puts it 10 days out.
        assertEquals(today.plusDays(10).toString(), ProgressStore(Device.app).loadProgress().cards.getValue("s05").due)

        shown("2/2")
        // A new sentence cannot be passed without recognition; Nie pamiętam ends the session and
        // stores no card for s01.
        shown("Zaliczenie nowego zdania wymaga rozpoznawania mowy.")
        assertTrue(compose.onAllNodesWithText("Dobrze").fetchSemanticsNodes().isEmpty())
        tap("Nie pamiętam")
        shown("Zacznij sesję")
        assertFalse("s01" in ProgressStore(Device.app).loadProgress().cards)
    }

    @Test
    fun resultCardShowsTheHeardTextChipsAndFeedbackOrTheUncertainty() {
        // A recognizer and the microphone make the session listen; TTS is initialized after the
        // activity has created it.
        Device.addRecognizer()
        Device.grantMic()
        start(Progress(mapOf(card("s05"))))
        Device.initTts()
        tap("Zacznij sesję")
        Device.say("mi chiamo maria", confidence = 0.9f)
        // Waits until TTS has spoken once, then lets Compose settle before the card is read.
        Device.until { Device.spoken.isNotEmpty() }
        compose.waitForIdle()
        shown("Rozpoznano: „mi chiamo maria”")
        listOf("Mi", "chiamo", "Anna → maria").forEach(::shown)
        shown("Zamiast „Anna” rozpoznano „maria”. Spróbuj jeszcze raz.")
        // Two of three words heard in place, shown rounded as 67%.
        shown("Zgodność słów ze wzorcem: 67%")

        Device.say("mi chiamo", confidence = 0.4f)
        Device.until { Device.spoken.size > 1 }
        compose.waitForIdle()
        listOf("Mi", "chiamo", "Anna (brak)").forEach(::shown)
        // Confidence 0.4 is below the 0.6 threshold, so the card warns and the score is kept out
        // of the statistics.
        shown("Rozpoznanie jest niepewne (pewność 40%) — różnice mogą wynikać z błędu transkrypcji, a nie z Twojej wypowiedzi. Odsłuchaj nagranie i porównaj ze wzorcem.")
        shown("Zgodność słów ze wzorcem: 67% — nie liczy się do statystyk")
    }
}
