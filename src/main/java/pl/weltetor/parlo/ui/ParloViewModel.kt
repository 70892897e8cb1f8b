package pl.weltetor.parlo.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import pl.weltetor.parlo.core.AfterAttempt
import pl.weltetor.parlo.core.AttemptOutcome
import pl.weltetor.parlo.core.Assessment
import pl.weltetor.parlo.core.DailySession
import pl.weltetor.parlo.core.ExerciseKind
import pl.weltetor.parlo.core.ExerciseState
import pl.weltetor.parlo.core.MemoryGrade
import pl.weltetor.parlo.core.Phase
import pl.weltetor.parlo.core.Scheduler
import pl.weltetor.parlo.data.Progress
import pl.weltetor.parlo.data.ProgressStore
import pl.weltetor.parlo.data.Sentence
import pl.weltetor.parlo.data.Settings
import pl.weltetor.parlo.data.parseSentences
import pl.weltetor.parlo.data.streak
import pl.weltetor.parlo.speech.AttemptResult
import pl.weltetor.parlo.speech.CaptureError
import pl.weltetor.parlo.speech.CaptureResult
import pl.weltetor.parlo.speech.Chime
import pl.weltetor.parlo.speech.SpeechCapture
import pl.weltetor.parlo.speech.Tts

/**
 * The app's state and behaviour: which screen is up, today's [session], the current
 * sentence's [ExerciseState], the per-attempt feedback and the hands-free drill loop.
 * This class is the Compose "state holder"; the screens observe its `mutableStateOf` fields.
 */
class ParloViewModel(app: Application) : AndroidViewModel(app) {

    private val store = ProgressStore(app)

    /** Speech capture. */
    val speech = SpeechCapture(app)

    /** Italian TTS engine. */
    val tts = Tts(app)

    /** Remove the obsolete "parlo_chatgpt" preferences file. */
    init {
        app.deleteSharedPreferences("parlo_chatgpt")
    }

    // --- immutable corpus, indexed by id -------------------------------------
    val sentences: List<Sentence> = app.assets.open("sentences.json")
        .bufferedReader().use { parseSentences(it.readText()) }
    /**
     * If ids repeat, the last sentence with that id wins.
     */
    private val byId: Map<String, Sentence> = sentences.associateBy { it.id }
    /**
     * Each id appears once, in the order it first appears in the corpus.
     */
    private val sentenceIds: List<String> = byId.keys.toList()

    // --- observed state ------------------------------------------------------
    var progress by mutableStateOf(store.loadProgress()); private set
    var settings by mutableStateOf(store.loadSettings()); private set
    var screen by mutableStateOf(Screen.HOME); private set

    /** Today's session, or null when none is active. */
    var session by mutableStateOf<DailySession?>(null); private set
    /**
     * This is null when there is no session or the id is not in the corpus.
     */
    val current: Sentence? get() = session?.current?.id?.let(byId::get)
    val isNew: Boolean get() = session?.current?.kind == ExerciseKind.NEW

    /** True while the current exercise waits before recall; cleared after the recall gap. */
    var waitingForRecall by mutableStateOf(false); private set

    /** Per-exercise state for the current sentence. */
    private var exercise by mutableStateOf(ExerciseState())

    var attempt by mutableStateOf<Assessment?>(null); internal set
    var recording by mutableStateOf<File?>(null); private set
    var listening by mutableStateOf(false); private set

    /** Global hands-free loop flag: true = listening/playing paused, view frozen on the current sentence. */
    var paused by mutableStateOf(false); private set

    /** Message for the user (capture failure, hint or pause reason). */
    var error by mutableStateOf<String?>(null); internal set

    val today: LocalDate get() = LocalDate.now()

    /** Runs one hands-free loop at a time; stopping it stops speech capture and TTS. */
    private val runner = ExclusiveRunner(viewModelScope) {
        speech.stop(); tts.stop()
    }

    /** Session after a correct answer, applied once the correct hold has passed. */
    internal var pendingCorrect: DailySession? = null

    /** Number of consecutive silent attempts. */
    internal var silentInARow = 0

    /** True when the speech capture can also provide a recording. */
    val sharedRecording get() = speech.sharedRecordingSupported

    /** True when the Italian text is visible. */
    val italianVisible: Boolean get() = exercise.italianVisible

    /** Current phase of the exercise. */
    val phase: Phase
        get() = exercise.phase

    val streakDays: Int get() = streak(progress.doneDays, today)
    /**
     * The plan is recomputed on every read.
     */
    val dueToday: Int get() = Scheduler.plan(sentenceIds, progress.cards, today, settings.newPerDay).size
    val remainingNew: Int get() = Scheduler.remainingNew(progress.cards, today, settings.newPerDay)
    /**
     * This is false for an empty corpus.
     */
    val hasNewSentences: Boolean get() = !sentenceIds.all { it in progress.cards }

    // --- navigation & session -------------------------------------------------

    /** Launch today's session; hands-free starts only after a user tap on the session screen. */
    fun startSession() {
        val s = DailySession.start(sentenceIds, progress, today, settings.newPerDay)
        // If nothing is due today, the app stays on the current screen and no state changes.
        if (s.current == null) return
        pendingCorrect = null
        silentInARow = 0
        pausedByBackground = false
        paused = false
        applySession(s)
        screen = Screen.SESSION
    }

    fun openSettings() {
        screen = Screen.SETTINGS
    }

    fun goHome() {
        screen = Screen.HOME
    }

    /** Leave the session (back button): stop the loop and return home. */
    fun leaveSession() {
        stopLoop()
        screen = Screen.HOME
        session = null
        pendingCorrect = null
        pausedByBackground = false
    }

    private fun resetExercise() {
        exercise = ExerciseState()
        attempt = null
        recording = null
        error = null
        // Wait before recall when the current exercise asks for it.
        waitingForRecall = session?.current?.waitBeforeRecall == true
    }

    /** (Re)start the hands-free loop from the current item. */
    fun begin() {
        if (screen != Screen.SESSION || !speech.isAvailable) return
        pausedByBackground = false
        // A loop that is already running and not paused is left alone. Tapping again does not cut
        // off a capture in progress.
        if (paused || !runner.isRunning) {
            // This is cleared before restart, so the while condition in drill() holds.
            paused = false
            error = null
            silentInARow = 0
            restart { drill() }
        }
    }

    /** User declined the mic permission. */
    fun micDenied() = pauseWith(CaptureError.NOT_ALLOWED.messagePl)

    /** Pause the loop (user tapped). */
    fun pause() = pauseWith(null)

    /** True when the loop was paused because the app went to the background. */
    private var pausedByBackground = false

    fun onBackground() {
        // Only a running loop is paused here. A pause the user made, or a loop that never began, is
        // left untouched, so onForeground will not start it.
        if (screen == Screen.SESSION && !paused && runner.isRunning) {
            pausedByBackground = true
            pause()
        }
    }

    fun onForeground() {
        // Resumes only a loop that onBackground paused itself.
        if (!pausedByBackground) return
        pausedByBackground = false
        begin()
    }

    /** Central pause: stop everything, set the flag + an optional user-facing error. */
    internal fun pauseWith(message: String?) {
        stopLoop()
        paused = true
        error = message
    }

    /** Tapping the card plays the model; with the loop active, listening resumes afterwards. */
    fun playModel(slow: Boolean = false) {
        val s = current ?: return
        if (phase == Phase.CORRECT) return // the correct-beat is not interrupted
        reveal() // show the Italian text
        if (!paused && speech.isAvailable) {
            restart {
                speakModel(s, slow)
                drill()
            }
        } else {
            // When paused or without speech recognition, the model is only played and listening
            // does not resume.
            restart { tts.speak(s.it, speechRate(slow)) }
        }
    }

    /** Tapping the mic row plays back the recording, then keeps listening. */
    fun playRecording() {
        val rec = recording ?: return
        if (paused) {
            // Manual replay, independent of the running loop.
            viewModelScope.launch { tts.play(rec) }
            return
        }
        restart {
            tts.play(rec)
            delay(300)
            drill()
        }
    }

    /** Reveal the sentence's Italian text. */
    private fun reveal() {
        exercise = exercise.reveal()
    }

    /** Manually rate the current sentence. */
    fun rateManually(grade: MemoryGrade) {
        val s = session ?: return
        // With speech recognition available, grading comes only from spoken attempts.
        if (speech.isAvailable) return // manual rating only without speech recognition
        stopLoop()
        applySession(s.ratedManually(grade))
    }

    private fun speechRate(slow: Boolean) =
        if (slow) settings.speechRate * 0.7f else settings.speechRate

    /** Cancel the current loop and start [block] instead. */
    private fun restart(block: suspend () -> Unit) = runner.restart(block)

    private fun stopLoop() = runner.stop()

    /** Play the native model, then a short gap before listening. */
    private suspend fun speakModel(s: Sentence, slow: Boolean = false) {
        tts.speak(s.it, speechRate(slow))
        delay(ECHO_GAP_MS)
    }

    /** Hands-free loop: keeps drilling the current item until the session ends, pauses or leaves. */
    private suspend fun drill() {
        // The loop ends when the screen changes, the loop is paused, there is no session or the
        // current id has no sentence in the corpus. A cancelled runner also ends it at the next
        // suspension point.
        while (screen == Screen.SESSION && !paused) {
            val active = session ?: return
            val s = current ?: return
            val pending = pendingCorrect
            // A pending correct answer is handled first: the feedback stays visible for
            // CORRECT_HOLD_MS before the session moves to the next item.
            if (pending != null) {
                delay(CORRECT_HOLD_MS)
                pendingCorrect = null
                applySession(pending)
                continue
            }
            if (exercise.skipToRecall(isNew)) {
                applySession(active.retryNew())
                continue
            }
            if (waitingForRecall) {
                delay(RECALL_GAP_MS)
                waitingForRecall = false
            }
            // Read before the attempt, because show() replaces the exercise state. The grade then
            // reflects whether the text was visible when the attempt began.
            val answerVisible = italianVisible
            val ports = object : AttemptPorts {
                override suspend fun capture(): CaptureResult = listenOnce()

                override fun show(state: ExerciseState, result: AttemptResult.Judged, action: AfterAttempt) {
                    attempt = result.assessment
                    exercise = state
                    // Any outcome other than SILENT resets the count. It is passed to runAttempt,
                    // which decides when to pause.
                    silentInARow = if (result.outcome == AttemptOutcome.SILENT) silentInARow + 1 else 0
                    when (action) {
                        AfterAttempt.ADVANCE -> {
                            error = null
                            val next = active.spokenCorrectly(state.grade, answerVisible)
                            // Progress is saved at once, not after the hold, so a correct answer
                            // is kept even if the loop is cancelled during the hold.
                            saveProgress(next.progress)
                            pendingCorrect = next
                        }
                        AfterAttempt.SHOW_MODEL -> {
                            error = result.note?.let {
                                it.messagePl + if (isNew) " Posłuchaj wzorca." else " Posłuchaj i powtórz."
                            }
                        }
                        AfterAttempt.PAUSE -> pauseWith(
                            "Nie słyszę wypowiedzi — nasłuch wstrzymany. Naciśnij „Mów”, żeby słuchać dalej."
                        )
                    }
                }

                override suspend fun speakModel() {
                    this@ParloViewModel.speakModel(s)
                }

                override suspend fun chime() {
                    Chime.play()
                }
            }
            when (val result = runAttempt(s.it, exercise, silentInARow, ports).first) {
                // Retry shows a message and loops to listen again without judging.
                AttemptResult.Retry -> error = CaptureError.MODE_SWITCHED.messagePl
                is AttemptResult.Stop -> {
                    pauseWith(result.error.messagePl)
                    return
                }
                is AttemptResult.Judged -> if (paused) return
            }
        }
    }

    /** Capture one utterance, keeping the last recording for playback. */
    internal suspend fun listenOnce(): CaptureResult {
        listening = true
        // The finally block clears the flag even when capture throws or the coroutine is
        // cancelled.
        val result = try {
            speech.capture()
        } finally {
            listening = false
        }
        // A result without a recording keeps the previous one, so playback still has something to
        // play.
        result.recordingOrNull()?.let { recording = it }
        return result
    }

    private fun CaptureResult.recordingOrNull(): File? = when (this) {
        is CaptureResult.Success -> this.recording
        is CaptureResult.Failure -> this.recording
    }

    /** Store the session's progress; an exhausted session returns to home. */
    private fun applySession(next: DailySession) {
        saveProgress(next.progress)
        // A session with no current item is dropped, speech is stopped and the home screen is
        // shown.
        session = if (next.current == null) null else next
        if (session == null) {
            tts.stop()
            screen = Screen.HOME
        } else {
            resetExercise()
        }
    }

    internal fun saveProgress(next: Progress) {
        // No write happens when the new progress equals the stored one.
        if (next == progress) return
        progress = next
        store.saveProgress(next)
    }

    fun updateSettings(s: Settings) {
        settings = s
        store.saveSettings(s)
    }

    fun resetSpeechMode() {
        speech.resetMode()
    }

    fun resetProgress() {
        progress = Progress()
        store.saveProgress(progress)
    }

    override fun onCleared() {
        // The loop is stopped first, so its stop hook and any running speech end before the engine
        // is shut down.
        stopLoop()
        tts.shutdown()
        super.onCleared()
    }

    companion object {
        /**
         * How long correct-answer feedback stays before the next item.
         */
        private const val CORRECT_HOLD_MS = 900L
        /**
         * Pause after the model is spoken, before listening starts.
         */
        private const val ECHO_GAP_MS = 300L
        /**
         * Wait before recall when the exercise asks for it.
         */
        private const val RECALL_GAP_MS = 8000L
    }
}
