package pl.weltetor.parlo

import android.Manifest
import android.app.Application
import android.content.ComponentName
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
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

/** The device as the tests play it, through Robolectric's shadows. */
object Device {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /** Registers a recognition service, so that SpeechRecognizer.isRecognitionAvailable is true. */
    fun addRecognizer() {
        val pm = shadowOf(app.packageManager)
        val cn = ComponentName("org.example.recognizer", "org.example.recognizer.Service")
        pm.addServiceIfNotPresent(cn)
        pm.addIntentFilterForService(cn, IntentFilter(RecognitionService.SERVICE_INTERFACE))
    }

    fun grantMic() = shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)

    fun initTts() =
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)

    val spoken: List<String> get() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList

    /** Runs the main looper, with real time for the capture's IO thread, until [done] holds. */
    fun until(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private var answered: SpeechRecognizer? = null

    /** Waits for the next recognizer that listens and answers it with [answer]. */
    fun listening(answer: ShadowSpeechRecognizer.() -> Unit) {
        until {
            val r = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
            r != null && r !== answered && shadowOf(r).lastRecognizerIntent != null
        }
        val r = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        answered = r
        shadowOf(r).answer()
    }

    fun say(vararg transcripts: String) = listening {
        triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, ArrayList(transcripts.toList()))
        })
    }

    /** Every text on the screen, in drawing order. */
    fun screenTexts(compose: ComposeTestRule): List<String> {
        val out = mutableListOf<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { out.add(it.text) }
            n.children.forEach(::walk)
        }
        walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        return out
    }
}
