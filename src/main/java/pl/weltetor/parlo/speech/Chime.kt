/*
 * Synthesises a two-note chime once into a 16-bit mono PCM buffer at 44.1 kHz and plays it through
 * a static AudioTrack on the IO dispatcher. The buffer is shared by every play call, and each call
 * builds its own track, plays the whole buffer, waits for it to finish, then stops and releases
 * the track.
 */
package pl.weltetor.parlo.speech

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.math.exp
import kotlin.math.sin

/**
 * A short two-tone chime, synthesised at runtime from decaying sines with a
 * weaker second harmonic.
 */
object Chime {
    /**
     * Computed on first access only, so repeated plays reuse the same samples.
     */
    internal val pcm: ShortArray by lazy {
        val rate = 44_100
        val notes =
            listOf(
                880.0 to 0.14,
                1318.5 to 0.38,
            )
        // Each note gets rate × seconds samples: 0.14 s gives 6174 and 0.38 s gives 16758, 22932
        // in total.
        val samples = ShortArray(notes.sumOf { (_, seconds) -> (rate * seconds).toInt() })
        var i = 0
        for ((frequency, seconds) in notes) {
            val length = (rate * seconds).toInt()
            for (n in 0 until length) {
                val t = n.toDouble() / rate
                // A 5 ms linear fade-in (about 220 samples) avoids a click at each note start, and
                // exp(-7t) makes the note decay.
                val envelope = minOf(1.0, n / (rate * 0.005)) * exp(-t * 7)
                val wave = sin(2 * Math.PI * frequency * t) + 0.3 * sin(4 * Math.PI * frequency * t)
                // Peak wave is at most 1.3, so 0.35 scaling keeps output below half of full scale.
                samples[i++] = (wave * envelope * 0.35 * Short.MAX_VALUE)
                    .toInt().coerceIn(-Short.MAX_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
            }
        }
        samples
    }

    /** Best-effort: if the track can't be built, the chime is skipped silently. */
    suspend fun play() =
        withContext(Dispatchers.IO) {
            val track =
                runCatching {
                    AudioTrack.Builder()
                        .setAudioAttributes(
                            AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .build(),
                        )
                        .setAudioFormat(
                            AudioFormat.Builder()
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .setSampleRate(44_100)
                                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                                .build(),
                        )
                        .setTransferMode(AudioTrack.MODE_STATIC)
                        .setBufferSizeInBytes(pcm.size * 2)
                        .build()
                }.getOrNull() ?: return@withContext

            try {
                track.write(pcm, 0, pcm.size)
                track.play()
                // Static-mode play returns at once, so this waits the buffer length (22932 × 1000
                // / 44100 = 520 ms) before the track is released.
                delay(pcm.size * 1_000L / 44_100)
            } finally {
                // Stop is wrapped so a failure there still lets release run.
                runCatching { track.stop() }
                track.release()
            }
        }
}
