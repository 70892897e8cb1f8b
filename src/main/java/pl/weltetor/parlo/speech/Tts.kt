package pl.weltetor.parlo.speech

import android.content.Context
import android.media.MediaPlayer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CompletableDeferred

/** Mowa: syntezator systemowy oraz MediaPlayer dla plików. */
class Tts(context: Context) {
    private val ready = CompletableDeferred<Boolean>()
    private val tts = TextToSpeech(context.applicationContext) { status ->
        ready.complete(status == TextToSpeech.SUCCESS)
    }

    // Oczekujące wypowiedzi wg identyfikatora; kończone przy onDone, onError
    // lub onStop.
    private val pending = mutableMapOf<String, CompletableDeferred<Unit>>()

    private var player: MediaPlayer? = null
    private var playerDone: CompletableDeferred<Unit>? = null

    init {
        tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(id: String) = Unit
            override fun onDone(id: String) {
                // The entry is removed under the lock and completed outside it. A missing or
                // already removed id does nothing.
                synchronized(pending) { pending.remove(id) }?.complete(Unit)
            }

            @Deprecated("Deprecated in Java")
            override fun onError(id: String) {
                synchronized(pending) { pending.remove(id) }?.complete(Unit)
            }

            override fun onStop(id: String, interrupted: Boolean) {
                synchronized(pending) { pending.remove(id) }?.complete(Unit)
            }
        })
    }

    /** Czy głos włoski jest dostępny? */
    suspend fun italianAvailable(): Boolean =
        ready.await() && tts.isLanguageAvailable(Locale.ITALIAN) >= TextToSpeech.LANG_AVAILABLE

    /** Czyta tekst po włosku; wraca, gdy skończone albo przerwane [stop]. */
    suspend fun speak(text: String, rate: Float) {
        if (!ready.await()) return
        // Ends any file playback first, so the earlier play() returns.
        stopPlayback()
        tts.language = Locale.ITALIAN
        tts.setSpeechRate(rate)
        val id = "u" + System.nanoTime()
        val done = CompletableDeferred<Unit>()
        // Register before speak() so a fast onDone still finds its deferred.
        synchronized(pending) { pending[id] = done }
        // QUEUE_FLUSH drops earlier utterances. Their onStop completes their deferreds, so their
        // speak() calls return.
        val rc = tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, id)
        // On failure this returns without waiting for any callback.
        if (rc != TextToSpeech.SUCCESS) return
        done.await()
    }

    /** Odtwarza plik dźwiękowy; wraca, gdy skończone albo przerwane [stop]. */
    suspend fun play(file: File) {
        // Completes the previous playerDone, so an earlier play() returns before this one starts.
        stop()
        val done = CompletableDeferred<Unit>()
        playerDone = done
        // Stored before the file is loaded, so a player whose file fails to load is still released
        // by the next stop().
        val mp = MediaPlayer()
        player = mp
        mp.apply {
            setDataSource(file.absolutePath)
            // On completion the player is released, and done completes so play() resumes.
            setOnCompletionListener { stopPlayback() }
            prepare()
            start()
        }
        done.await()
    }

    fun stop() {
        tts.stop()
        stopPlayback()
    }

    private fun stopPlayback() {
        player?.runCatching { stop() }
        player?.release()
        player = null
        // Completing playerDone is what resumes a suspended play().
        playerDone?.complete(Unit)
        playerDone = null
    }

    fun shutdown() {
        stop()
        tts.shutdown()
    }
}
