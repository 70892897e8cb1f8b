/*
 * Adapts an Android AudioRecord to PcmSource, recording 16-bit mono PCM at
 * PcmRecorder.SAMPLE_RATE. start() must run before read(). release() returns at once if start()
 * never created the recorder.
 */
package pl.weltetor.parlo.speech

import android.media.AudioFormat
import android.media.AudioRecord

/** Mikrofon systemowy jako [PcmSource]. */
class MicSource(private val audioSource: Int) : PcmSource {
    private lateinit var rec: AudioRecord

    override fun start() {
        val minBuf = AudioRecord.getMinBufferSize(
            PcmRecorder.SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        // The buffer is at least 12,800 bytes, which is 6,400 samples or 0.4 s at 16,000 Hz.
        rec = AudioRecord(
            audioSource,
            PcmRecorder.SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            maxOf(minBuf, 12_800),
        )
        if (rec.state != AudioRecord.STATE_INITIALIZED) {
            rec.release()
            error("Mikrofon niedostępny")
        }
        rec.startRecording()
    }

    override fun read(buf: ShortArray, n: Int): Int = rec.read(buf, 0, n)

    override fun release() {
        if (!this::rec.isInitialized) return
        // Errors from stop() are swallowed so that release() still runs.
        runCatching { rec.stop() }
        rec.release()
    }
}
