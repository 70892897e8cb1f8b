package pl.weltetor.parlo.speech

import android.content.Context
import android.content.Intent
import android.media.AudioFormat
import android.media.MediaRecorder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import pl.weltetor.parlo.core.Alternative

class SpeechCapture(private val context: Context) {

    private val prefs = context.getSharedPreferences("parlo_speech", Context.MODE_PRIVATE)

    private val sharedMode = SharedModeMonitor()

    // `record` runs off the main thread, so `stop()` arrives concurrently — both
    // for the recorder and for a recognizer still mid-recognition.
    @Volatile private var activeRecorder: PcmRecorder? = null
    @Volatile private var activeRecognizer: SpeechRecognizer? = null

    val isAvailable: Boolean get() = SpeechRecognizer.isRecognitionAvailable(context)

    // API 33+ and not previously marked broken on this device.
    val sharedRecordingSupported: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !prefs.getBoolean(KEY_SHARED_BROKEN, false)

    fun resetMode() {
        // Allows shared recording to be tried again after it was marked broken.
        prefs.edit().remove(KEY_SHARED_BROKEN).apply()
    }

    // Interrupt an in-flight capture. Idempotent and safe from any thread.
    fun stop() {
        activeRecorder?.stop()
        // After stopListening the engine still delivers onResults or onError, so recognize()
        // returns normally. The recognizer takes calls only on the main thread, so from another
        // thread the call is posted there, and skipped if that recognizer has finished meanwhile.
        val recognizer = activeRecognizer ?: return
        if (Looper.myLooper() == Looper.getMainLooper()) recognizer.stopListening()
        else Handler(Looper.getMainLooper()).post { if (activeRecognizer === recognizer) recognizer.stopListening() }
    }

    /** Recognize one utterance. */
    suspend fun capture(): CaptureResult {
        if (!isAvailable) return CaptureResult.Failure(CaptureError.UNSUPPORTED, null)
        return if (sharedRecordingSupported) captureShared() else captureClassic()
    }

    private fun baseIntent(): Intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
        putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        putExtra(RecognizerIntent.EXTRA_LANGUAGE, "it-IT")
        putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5)
        putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true) // see recognize()
        putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.packageName)
    }

    private suspend fun captureClassic(): CaptureResult = toResult(recognize(baseIntent()), null)

    // ── Shared recording (API 33+) ───────────────────────────────────────────

    /**
     * Record through a ParcelFileDescriptor pipe while recognition runs off that
     * same audio. A non-empty recording is saved and returned as the attempt's
     * audio. If the engine heard nothing although speech was recorded, the
     * attempt is UNRECOGNIZED; once the monitor judges the pipe unusable, the
     * mode is marked broken and MODE_SWITCHED is returned.
     */
    private suspend fun captureShared(): CaptureResult = coroutineScope {
        val pipe = try {
            ParcelFileDescriptor.createPipe()
        } catch (e: IOException) {
            // A pipe that cannot be created does not disable shared mode. Only this attempt falls
            // back to Classic.
            return@coroutineScope captureClassic() // pipe unavailable; fall back to Classic
        }
        val writeEnd = pipe[1]
        val readEnd = pipe[0]
        val out = ParcelFileDescriptor.AutoCloseOutputStream(writeEnd)

        val intent = baseIntent().apply {
            putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, readEnd)
            // Describe the raw PCM layout written to the pipe.
            putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 1)
            putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
            putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, PcmRecorder.SAMPLE_RATE)
        }

        // Feed the recorded PCM into the pipe; stop writing after the first failure.
        var streamOk = true
        val recorder = PcmRecorder { buf, len ->
            if (streamOk) try { out.write(buf, 0, len) } catch (_: Throwable) { streamOk = false }
        }
        activeRecorder = recorder

        val pcm = async(Dispatchers.IO) {
            try {
                recorder.record(sourceFactory(MediaRecorder.AudioSource.VOICE_RECOGNITION))
            } catch (e: Exception) {
                null
            } finally {
                // Close the write end so the engine sees end-of-audio.
                try { out.close() } catch (_: Throwable) {}
                activeRecorder = null
            }
        }
        // Not given a dispatcher, so it runs in the caller's context, which must be the main
        // thread for SpeechRecognizer. It waits on the recording only after startListening, so the
        // engine is already reading the pipe while audio is written.
        val outcomeD = async { recognize(intent, afterAudio = { pcm.await() }) }

        // The read end is closed only after the outcome is in, so the engine can keep reading
        // until it finishes; it is closed as well when the capture is cancelled or fails.
        val (recording, outcome) = try {
            pcm.await() to outcomeD.await()
        } finally {
            try { readEnd.close() } catch (_: Throwable) {}
        }

        // Recording failed → nothing is coming; report it.
        if (recording == null) return@coroutineScope CaptureResult.Failure(CaptureError.NOT_ALLOWED, null)

        // An empty recording produces no file, and the result's audio is then null.
        val audio = if (recording.pcm.isNotEmpty()) withContext(Dispatchers.IO) { saveWav(recording) } else null

        Log.i(TAG, "shared: outcome=${describe(outcome)} pcmBytes=${recording.pcm.size} speech=${recording.speechDetected}")

        // The engine heard nothing although the recorder detected speech, or it
        // failed with a client error: signs that it is not reading the pipe.
        val engineHeardNothing = when (outcome) {
            is RecognitionOutcome.Error -> outcome.code in NO_SPEECH_CODES
            is RecognitionOutcome.Results -> outcome.alternatives.all { it.transcript.isBlank() }
        }
        val modeFailed = outcome is RecognitionOutcome.Error && outcome.code == SpeechRecognizer.ERROR_CLIENT
        // A client error, or blank output while the recorder detected speech, counts as evidence
        // that the engine ignored the pipe.
        val looksSwitched = (engineHeardNothing && recording.speechDetected) || modeFailed

        // Only a true result from the monitor disables shared mode. A single suspicious attempt
        // that the monitor does not confirm falls through to UNRECOGNIZED below.
        if (sharedMode.observe(looksSwitched)) {
            // Shared mode is broken on this device; remember so it isn't re-tried.
            prefs.edit().putBoolean(KEY_SHARED_BROKEN, true).apply()
            return@coroutineScope CaptureResult.Failure(CaptureError.MODE_SWITCHED, audio)
        }
        // This is set apart from plain NO_SPEECH because the user did speak.
        if (engineHeardNothing && recording.speechDetected) {
            return@coroutineScope CaptureResult.Failure(CaptureError.UNRECOGNIZED, audio)
        }
        toResult(outcome, audio)
    }

    private fun describe(o: RecognitionOutcome): String = when (o) {
        is RecognitionOutcome.Error -> "error(${o.code})"
        is RecognitionOutcome.Results -> "results(${o.alternatives.size}, nonBlank=${o.alternatives.count { it.transcript.isNotBlank() }})"
    }

    private fun toResult(outcome: RecognitionOutcome, audio: File?): CaptureResult = when (outcome) {
        is RecognitionOutcome.Results ->
            if (outcome.alternatives.any { it.transcript.isNotBlank() }) CaptureResult.Success(outcome.alternatives, audio)
            else CaptureResult.Failure(CaptureError.NO_SPEECH, audio)
        is RecognitionOutcome.Error -> CaptureResult.Failure(mapError(outcome.code), audio)
    }

    /**
     * Must run on the main thread, as SpeechRecognizer requires.
     *
     * Tracks the last non-blank partial transcript. If onError reports a
     * no-speech code after partials arrived, the partial is returned instead of
     * the error; an empty final result also falls back to it.
     */
    internal suspend fun recognize(intent: Intent, afterAudio: (suspend () -> Unit)? = null): RecognitionOutcome {
        val done = CompletableDeferred<RecognitionOutcome>()
        var lastPartial: List<Alternative> = emptyList()
        // A fresh recognizer per call; destroyed when done.
        val recognizer = SpeechRecognizer.createSpeechRecognizer(context)
        activeRecognizer = recognizer
        recognizer.setRecognitionListener(object : RecognitionListener {
            override fun onResults(results: Bundle) {
                val alt = alternativesOf(results)
                Log.i(TAG, "onResults n=${alt.size} lastPartial=${lastPartial.size}")
                // An empty final list falls back to the last non-blank partial, which may itself
                // be empty.
                done.complete(RecognitionOutcome.Results(alt.ifEmpty { lastPartial }))
            }
            override fun onError(error: Int) {
                Log.i(TAG, "onError($error) completed=${done.isCompleted} lastPartial=${lastPartial.size}")
                val outcome = if (error in NO_SPEECH_CODES && lastPartial.isNotEmpty()) {
                    // Engine reported a no-speech error but we have a partial —
                    // prefer the partial and treat this as a successful recognition.
                    RecognitionOutcome.Results(lastPartial)
                } else {
                    RecognitionOutcome.Error(error)
                }
                // complete() does nothing once the deferred is done, so the first of onResults or
                // onError wins and later callbacks are ignored.
                done.complete(outcome)
            }
            override fun onPartialResults(partialResults: Bundle?) {
                val partial = partialResults?.let { alternativesOf(it) }.orEmpty()
                        .filter { it.transcript.isNotBlank() }
                // A blank or empty partial never overwrites an earlier useful one.
                if (partial.isNotEmpty()) lastPartial = partial
            }
            override fun onReadyForSpeech(params: Bundle?) {}
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rmsdB: Float) {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() {}
            override fun onEvent(eventType: Int, params: Bundle?) {}
        })
        return try {
            recognizer.startListening(intent)
            if (afterAudio != null) {
                // Wait for the audio to finish, then give the engine a grace
                // period before forcing it to stop listening.
                afterAudio()
                // If the engine is still busy after the grace period, stopListening asks it to
                // finalize. The wait below then allows up to 20 s more, so the worst case is 23 s
                // after the audio ends.
                if (withTimeoutOrNull(FINALIZE_GRACE_MS) { done.await() } == null) recognizer.stopListening()
            }
            // A timeout is reported as ERROR_SPEECH_TIMEOUT. mapError turns that into NO_SPEECH,
            // and in shared mode it counts as "heard nothing".
            withTimeoutOrNull(RESULT_TIMEOUT_MS) { done.await() } ?: RecognitionOutcome.Error(SpeechRecognizer.ERROR_SPEECH_TIMEOUT)
        } finally {
            activeRecognizer = null
            // Also runs when the caller is cancelled, so a recognizer never outlives its call.
            recognizer.destroy()
        }
    }

    private fun alternativesOf(b: Bundle): List<Alternative> {
        val strings = b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION).orEmpty()
        val scores = b.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES)
        // Scores may be absent or shorter than the transcripts. Those alternatives get a null
        // confidence.
        return strings.mapIndexed { i, s -> Alternative(s, scores?.getOrNull(i)) }
    }

    private fun saveWav(rec: PcmRecording): File {
        val out = File(context.cacheDir, "attempt-${System.currentTimeMillis()}.wav")
        // The new file is not created until Wav.write, so this deletes only earlier attempts. At
        // most one attempt WAV remains in the cache.
        context.cacheDir.listFiles { f -> f.name.startsWith("attempt-") }?.forEach { it.delete() }
        Wav.write(out, rec.pcm, rec.sampleRate)
        return out
    }

    sealed interface RecognitionOutcome {
        data class Results(val alternatives: List<Alternative>) : RecognitionOutcome
        data class Error(val code: Int) : RecognitionOutcome
    }

    companion object {
        private const val KEY_SHARED_BROKEN = "shared_recording_broken"
        private const val RESULT_TIMEOUT_MS = 20_000L
        /** How long to wait for the engine to finish after the audio has ended. */
        private const val FINALIZE_GRACE_MS = 3_000L
        private const val TAG = "ParloSpeech"

        // Error codes meaning the engine heard nothing.
        private val NO_SPEECH_CODES = setOf(
            SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SPEECH_TIMEOUT
        )

        /**
         * Audio source for shared-recording captures. Defaults to the microphone;
         * it can be replaced with another source.
         */
        @Volatile
        var sourceFactory: (Int) -> PcmSource = { src -> MicSource(src) }

        fun mapError(code: Int): CaptureError = when (code) {
            SpeechRecognizer.ERROR_NETWORK_TIMEOUT,
            SpeechRecognizer.ERROR_NETWORK,
            SpeechRecognizer.ERROR_SERVER,
            SpeechRecognizer.ERROR_SERVER_DISCONNECTED -> CaptureError.NETWORK
            // These are the same codes as NO_SPEECH_CODES.
            SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> CaptureError.NO_SPEECH
            SpeechRecognizer.ERROR_RECOGNIZER_BUSY,
            SpeechRecognizer.ERROR_TOO_MANY_REQUESTS -> CaptureError.BUSY
            SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> CaptureError.NOT_ALLOWED
            SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED,
            SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE -> CaptureError.LANGUAGE
            else -> CaptureError.OTHER
        }
    }
}
