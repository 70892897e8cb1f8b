package pl.weltetor.parlo.speech

import kotlin.math.sqrt

/**
 * Pure endpointing logic for a fixed-rate PCM stream - no Android types.
 * Callers feed it 16-bit mono PCM in frames (~[frameMs] each); it tracks RMS
 * energy to decide when the user has started and then finished speaking, and
 * whether nothing was said at all.
 */
class Endpointer(
    private val frameMs: Int = 100,
    private val endSilenceMs: Int = 1500,
    private val noSpeechTimeoutMs: Int = 6000,
    private val maxMs: Int = 12000,
    private val minThreshold: Double = 500.0,
) {
    enum class State { WAITING, SPEAKING, DONE_SPEECH, DONE_NO_SPEECH }

    var state: State = State.WAITING
        private set
    var speechDetected: Boolean = false
        private set

    private var noiseFloor = Double.MAX_VALUE
    private var silenceMs = 0
    private var elapsedMs = 0
    private var frames = 0

    /** Feed one PCM frame; returns the new state. */
    fun feed(samples: ShortArray, count: Int = samples.size): State {
        // Done states are terminal; later frames are ignored.
        if (state == State.DONE_SPEECH || state == State.DONE_NO_SPEECH) return state

        val rms = rms(samples, count)

        // Time advances by frameMs per call, whatever the count. An empty frame has RMS 0 and
        // still counts as quiet time.
        frames++
        elapsedMs += frameMs

        // Calibrate a quiet floor off the first few frames (assumed ambient),
        // then require speech to clear it by a margin.
        if (frames <= 5) noiseFloor = minOf(noiseFloor, rms)
        val floor = if (noiseFloor == Double.MAX_VALUE) 0.0 else noiseFloor
        // With a floor of 200, the threshold is max(500, 600) = 600.
        val threshold = maxOf(minThreshold, floor * 3)

        val loud = rms >= threshold
        if (loud) {
            speechDetected = true
            silenceMs = 0
            state = State.SPEAKING
        } else if (speechDetected) {
            // Silence accumulates only after speech has started; any loud frame resets it.
            silenceMs += frameMs
        }

        state = when {
            // Order matters: end-of-speech wins first, and maxMs is a hard cap for both outcomes.
            speechDetected && silenceMs >= endSilenceMs -> State.DONE_SPEECH
            !speechDetected && elapsedMs >= noSpeechTimeoutMs -> State.DONE_NO_SPEECH
            elapsedMs >= maxMs -> if (speechDetected) State.DONE_SPEECH else State.DONE_NO_SPEECH
            else -> state
        }
        return state
    }

    companion object {
        fun rms(samples: ShortArray, count: Int): Double {
            if (count == 0) return 0.0
            var sum = 0.0
            for (i in 0 until count) sum += samples[i].toDouble() * samples[i]
            return sqrt(sum / count)
        }
    }
}
