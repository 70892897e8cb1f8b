/*
 * Plays the phone for tests through Robolectric shadows: it launches the activity afresh,
 * registers a speech service, grants the microphone, completes text-to-speech setup and answers
 * the recognizers the app opens. Waiting advances the main looper in small steps until a condition
 * holds, with a wall-clock limit. The last recognizer answered is kept across calls, so each one
 * is answered at most once.
 */
package pl.weltetor.parlo

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onRoot
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

/** The device as the tests play it, through Robolectric's shadows. */
object Device {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * Starts MainActivity, or with [intent] as given, as in a new process: lifecycle's
     * AndroidViewModelFactory keeps the first Application it is given in a static field, which
     * outlives Robolectric's application of one test.
     */
    fun start(intent: Intent? = null): ActivityScenario<MainActivity> {
        // If the field is absent, getDeclaredField throws NoSuchFieldException and no test can
        // start.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        return if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch(intent)
    }

    /** Registers a recognition service, so that SpeechRecognizer.isRecognitionAvailable is true. */
    fun addRecognizer() {
        val pm = shadowOf(app.packageManager)
        val cn = ComponentName("org.example.recognizer", "org.example.recognizer.Service")
        // Adding the service alone is not enough; the recognition intent filter is what lists it
        // as a recognizer.
        pm.addServiceIfNotPresent(cn)
        pm.addIntentFilterForService(cn, IntentFilter(RecognitionService.SERVICE_INTERFACE))
    }

    fun grantMic() = shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)

    /**
     * Must run after the activity has created its engine, since it completes the most recent one
     * with SUCCESS.
     */
    fun initTts() =
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)

    val spoken: List<String> get() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList

    /** Runs the main looper in 10 ms steps, with real time for the IO threads, until [done] holds. */
    fun until(done: () -> Boolean) {
        // The 15-second limit is wall-clock, so a condition that never holds fails with "timed
        // out" instead of hanging; the short sleep gives background threads real time between
        // steps.
        val deadline = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            advance(10)
            Thread.sleep(2)
        }
    }

    fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Keeps the next listening call from answering the same recognizer twice.
     */
    private var answered: SpeechRecognizer? = null

    /** Waits for the next recognizer that listens and answers it with [answer]. */
    fun listening(answer: ShadowSpeechRecognizer.() -> Unit) {
        // A recognizer is ready once it has been asked to listen and has not been destroyed.
        until {
            val r = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
            r != null && r !== answered && shadowOf(r).lastRecognizerIntent != null && !shadowOf(r).isDestroyed
        }
        val r = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        answered = r
        shadowOf(r).answer()
    }

    /**
     * Delivers all transcripts as the result list, plus a single confidence score when one is
     * given.
     */
    fun say(vararg transcripts: String, confidence: Float? = null) = listening {
        triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, ArrayList(transcripts.toList()))
            confidence?.let { putFloatArray(SpeechRecognizer.CONFIDENCE_SCORES, floatArrayOf(it)) }
        })
    }

    /** Every text on the screen, in drawing order. */
    fun screenTexts(compose: ComposeTestRule): List<String> {
        val out = mutableListOf<String>()
        // Depth-first, parent before children, on the unmerged tree, so each node's strings are
        // listed separately.
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { out.add(it.text) }
            n.children.forEach(::walk)
        }
        walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        return out
    }
}
