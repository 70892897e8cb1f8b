/*
 * Records from a PcmSource in reads of up to 1,600 samples (0.1 s at 16,000 Hz). Each read is
 * converted to little-endian bytes, appended to the recording, passed to onChunk and fed to
 * Endpointer. Recording ends when Endpointer reports done, a read returns zero or less, or stop()
 * is called.
 */
package pl.weltetor.parlo.speech

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Nagrywanie PCM z ucięciem ciszy. Źródło dźwięku [PcmSource] jest
 *  wstrzykiwane. */
class PcmRecorder(
    private val onChunk: (ByteArray, Int) -> Unit = { _, _ -> },
) {
    companion object {
        const val SAMPLE_RATE = 16_000
    }

    // Volatile so that a stop() call from another thread is seen by the read loop.
    @Volatile
    private var stopRequested = false

    fun stop() {
        stopRequested = true
    }

    /**
     * Nagrywa, dopóki endpointer nie zdecyduje o końcu (cisza po mowie) lub do
     * [stop]. Bez żadnych ograniczeń czasu.
     */
    fun record(source: PcmSource): PcmRecording {
        val endpointer = Endpointer()
        val out = ByteArrayOutputStream()
        val shorts = ShortArray(1600)
        val bytes = ByteBuffer.allocate(3200).order(ByteOrder.LITTLE_ENDIAN)
        try {
            source.start()
            while (!stopRequested) {
                val n = source.read(shorts, 1600)
                if (n <= 0) break
                bytes.clear()
                for (i in 0 until n) bytes.putShort(shorts[i])
                val chunk = bytes.array()
                out.write(chunk, 0, n * 2)
                // onChunk gets the shared array, which the next read overwrites, and only its
                // first n * 2 bytes are valid.
                onChunk(chunk, n * 2)
                val state = endpointer.feed(shorts, n)
                if (state == Endpointer.State.DONE_SPEECH || state == Endpointer.State.DONE_NO_SPEECH) break
            }
        } finally {
            // Runs even when start() or read() throws.
            source.release()
        }
        return PcmRecording(out.toByteArray(), endpointer.speechDetected)
    }
}
