/*
 * Drives the real MainActivity under Robolectric and checks the spoken drill through the
 * activity's ParloViewModel. Each test stores progress and speech settings, launches through
 * Device, fetches the view model, starts a session, then feeds recognizer results or errors and
 * polls view-model state with Device.until. Assertions cover how cards are scheduled and saved,
 * the answer phase, error messages, and when listening pauses or resumes. Order matters: progress
 * must be saved and the mic granted before the activity starts, and the view model exists only
 * once the activity does.
 */
package pl.weltetor.parlo.ui

import android.content.pm.PackageManager
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.LocalDate
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.util.DataSource
import pl.weltetor.parlo.Device
import pl.weltetor.parlo.MainActivity
import pl.weltetor.parlo.core.Assessment
import pl.weltetor.parlo.core.CardState
import pl.weltetor.parlo.core.Phase
import pl.weltetor.parlo.core.Substitution
import pl.weltetor.parlo.data.Progress
import pl.weltetor.parlo.data.ProgressStore
import pl.weltetor.parlo.speech.CaptureError

/** The spoken drill, through the ParloViewModel that MainActivity creates, on Robolectric's device. */
@RunWith(AndroidJUnit4::class)
class DrillTest {
    /**
     * Captured once per test, so every expected due date and done day is computed from the same
     * day.
     */
    private val today = LocalDate.now()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var vm: ParloViewModel

    /**
     * Every id maps to the same CardState due on due, which defaults to today so the card comes up
     * for review; doneDays seeds finished days, so yesterday plus today later gives a streak of 2.
     */
    private fun known(vararg ids: String, due: LocalDate = today, doneDays: List<String> = emptyList()) =
        Progress(ids.associateWith { CardState(it, due.toString(), 3, 1) }, doneDays)

    /**
     * Progress is saved before start so the view model loads it. classic sets the
     * shared_recording_broken flag, and with it the drill keeps no recording and sends no
     * audio-source extra. With mic false the permission is left ungranted, so the activity has to
     * ask for it. AudioTrack play is kept from throwing, and TTS is initialised only once the
     * activity exists.
     */
    private fun launch(progress: Progress = Progress(), classic: Boolean = false, mic: Boolean = true) {
        ProgressStore(Device.app).saveProgress(progress)
        if (classic) Device.app.getSharedPreferences("parlo_speech", 0).edit().putBoolean("shared_recording_broken", true).commit()
        Device.addRecognizer()
        if (mic) Device.grantMic()
        ShadowAudioTrack.enableIllegalStateOnPlay(false)
        scenario = Device.start()
        scenario.onActivity { vm = ViewModelProvider(it)[ParloViewModel::class.java] }
        Device.initTts()
        vm.startSession()
    }

    /**
     * Closes each scenario so the next test launches a fresh activity.
     */
    @After fun close() = scenario.close()

    @Test
    fun correctAnswerAdvancesAndItsCardIsScheduledAndSaved() {
        // Two due cards, so a correct first answer moves index from 0 to 1 instead of ending the
        // session; the lower-case answer without punctuation is still accepted.
        launch(known("s05", "s06"))
        Device.say("mi chiamo anna")
        Device.until { vm.session?.index == 1 }
        val card = vm.progress.cards.getValue("s05")
        assertEquals(today.plusDays(7).toString(), card.due)
        assertEquals(2, card.reps)
        // The scheduled state must already be persisted, not only held in memory.
        assertEquals(card, ProgressStore(Device.app).loadProgress().cards["s05"])
    }

    @Test
    fun wrongAnswerHasTheModelSpokenAndListeningResumes() {
        launch(known("s05"))
        Device.say("mi chiamo maria")
        // Waits until TTS has spoken the model sentence, which happens after a wrong answer.
        Device.until { "Mi chiamo Anna." in Device.spoken }
        assertEquals(Phase.WRONG, vm.phase)
        // The compare result pairs the expected word with the heard one, Anna with maria.
        assertEquals(listOf(Substitution("Anna", "maria")), (vm.attempt as Assessment.Ok).compare.substituted)
        Device.say("Mi chiamo Anna.")
        Device.until { vm.session?.index == 1 }
        // A mistake grades the card AGAIN.
        assertEquals(1, vm.progress.cards.getValue("s05").intervalDays)
    }

    @Test
    fun threeSilentAttemptsPauseWithTheirMessage() {
        launch()
        // NO_MATCH and SPEECH_TIMEOUT both count as silent attempts: the first gives a hint, and
        // the third pauses listening with a different message.
        Device.listening { triggerOnError(SpeechRecognizer.ERROR_NO_MATCH) }
        Device.until { vm.error != null }
        assertEquals("Nie wykryto mowy. Posłuchaj wzorca.", vm.error)
        repeat(2) { Device.listening { triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT) } }
        Device.until { vm.paused }
        assertEquals("Nie słyszę wypowiedzi — nasłuch wstrzymany. Naciśnij „Mów”, żeby słuchać dalej.", vm.error)
    }

    @Test
    fun stopFromAnotherThreadDuringRecognitionDoesNotThrow() {
        launch(known("s05"))
        Device.listening {}
        var failure: Throwable? = null
        // stop runs on a background thread while the recognizer is listening; join waits for it,
        // and advance then runs the main-thread work it queued.
        thread { failure = runCatching { vm.speech.stop() }.exceptionOrNull() }.join()
        Device.advance(10)
        assertNull(failure)
    }

    @Test
    fun unreadableProgressIsKeptAsideWhenTheNextSaveReplacesIt() {
        val prefs = Device.app.getSharedPreferences("parlo", 0)
        // Saves progress JSON that is cut off mid-object, so it cannot be parsed.
        prefs.edit().putString("progress", "{\"cards\":{\"s05\":").commit()
        scenario = Device.start()
        scenario.onActivity { vm = ViewModelProvider(it)[ParloViewModel::class.java] }
        // Unparseable progress loads as empty Progress.
        assertEquals(Progress(), vm.progress)
        vm.resetProgress()
        // The save made by resetProgress moves the raw text to progress_unreadable instead of
        // dropping it.
        assertEquals("{\"cards\":{\"s05\":", prefs.getString("progress_unreadable", null))
    }

    @Test
    fun classicCaptureJudgesAndAnErrorThatStopsPausesWithItsMessage() {
        launch(known("s05", "s06"), classic = true)
        Device.say("Mi chiamo Anna")
        Device.until { vm.session?.index == 1 }
        // In classic capture no recording of the learner is kept.
        assertNull(vm.recording)
        Device.listening {
            // The classic recognizer intent carries no audio source, and a network error pauses
            // with that error's message.
            assertFalse(lastRecognizerIntent.hasExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE))
            triggerOnError(SpeechRecognizer.ERROR_NETWORK)
        }
        Device.until { vm.paused }
        assertEquals(CaptureError.NETWORK.messagePl, vm.error)
    }

    @Test
    fun refusedMicrophonePausesWithItsMessage() {
        launch(mic = false)
        // Polls until the activity has asked for a permission; the flag is set inside onActivity.
        Device.until { scenario.let { s -> var asked = false; s.onActivity { asked = shadowOf(it).lastRequestedPermission != null }; asked } }
        scenario.onActivity {
            val request = shadowOf(it).lastRequestedPermission
            it.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        Device.until { vm.paused }
        assertEquals(CaptureError.NOT_ALLOWED.messagePl, vm.error)
        // A refused microphone means no SpeechRecognizer is ever created.
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
    }

    @Test
    fun newSentenceSaidWhileVisibleComesBackAfterTheKnownCardsThenCountsForTheDay() {
        // The known cards are due tomorrow and yesterday is already done, so new sentence s01 is
        // introduced.
        launch(known("s05", "s06", due = today.plusDays(1), doneDays = listOf(today.minusDays(1).toString())))
        Device.say("buongiorno")
        // The partial answer does not advance; only the full sentence does.
        Device.say("Buongiorno, come stai?")
        Device.until { vm.session?.index == 1 }
        // s01 is asked again after the known cards, and it is not stored until that second answer.
        assertEquals(listOf("s01", "s05", "s06", "s01"), vm.session!!.exercises.map { it.id })
        assertFalse("s01" in vm.progress.cards)
        Device.say("Mi chiamo Anna.")
        Device.until { vm.session?.index == 2 }
        Device.say("Non capisco.")
        Device.until { vm.session?.index == 3 }
        // s05 keeps its due date of tomorrow.
        assertEquals(today.plusDays(1).toString(), vm.progress.cards.getValue("s05").due)
        Device.say("Buongiorno, come stai?")
        Device.until { vm.screen == Screen.HOME }
        assertEquals(today.toString(), vm.progress.cards.getValue("s01").recalledOn)
        assertEquals(0, vm.remainingNew)
        assertTrue(today.toString() in vm.progress.doneDays)
        // Yesterday plus today gives 2.
        assertEquals(2, vm.streakDays)
        vm.resetProgress()
        // Reset also empties the stored progress.
        assertEquals(Progress(), ProgressStore(Device.app).loadProgress())
    }

    @Test
    fun revealedNewSentenceWaitsBeforeRecallWhenNoCardIsKnown() {
        launch()
        Device.until { vm.listening }
        vm.playModel()
        Device.until { vm.waitingForRecall }
        assertTrue("Buongiorno, come stai?" in Device.spoken)
        // With no known cards, s01 appears twice and only the second ask waits before recall.
        assertEquals(listOf(false, true), vm.session!!.exercises.map { it.waitBeforeRecall })
        // Moves the clock past that wait before answering.
        Device.advance(8_000)
        Device.say("Buongiorno, come stai?")
        Device.until { vm.screen == Screen.HOME }
        assertEquals(today.toString(), vm.progress.cards.getValue("s01").recalledOn)
        assertEquals(1, vm.streakDays)
    }

    @Test
    fun controlsPlayAndPauseAndTheBackgroundPausesUntilTheAppReturns() {
        launch(known("s05"))
        Device.say("mi chiamo maria")
        // The wrong answer keeps the learner's recording, and listening has stopped for playback.
        Device.until { vm.phase == Phase.WRONG && !vm.listening }
        val own = vm.recording!!
        // The recording is a WAV file, shown by its RIFF header.
        assertEquals("RIFF", String(own.readBytes(), 0, 4))
        // A 200 ms duration with no preparation delay lets the shadow player prepare this file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(own.absolutePath), ShadowMediaPlayer.MediaInfo(200, 0))
        var played: ShadowMediaPlayer? = null
        ShadowMediaPlayer.setCreateListener { _, shadow -> played = shadow }
        vm.playRecording()
        Device.until { played?.dataSource == DataSource.toDataSource(own.absolutePath) }
        Device.listening {}
        val spokenBefore = Device.spoken.size
        // Replays the model sentence; after each playback listening resumes.
        vm.playModel(true)
        Device.until { Device.spoken.size > spokenBefore }
        Device.listening {}

        vm.pause()
        Device.until { !vm.listening }
        assertTrue(vm.paused)
        vm.begin()
        Device.listening {}
        assertFalse(vm.paused)

        // Moving to the background pauses listening, and resuming the activity unpauses and
        // listens again.
        scenario.moveToState(Lifecycle.State.CREATED)
        Device.until { vm.paused && !vm.listening }
        scenario.moveToState(Lifecycle.State.RESUMED)
        Device.listening {}
        assertFalse(vm.paused)
    }
}
