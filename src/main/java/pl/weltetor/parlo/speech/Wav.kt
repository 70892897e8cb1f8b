package pl.weltetor.parlo.speech

import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Owinięcie surowych PCM-16-mono w nagłówek RIFF. */
object Wav {
    /** Nagłówek dla `pcmBytes` bajtów danych o danej częstotliwości próbkowania. */
    fun header(pcmBytes: Int, sampleRate: Int, channels: Int = 1): ByteArray {
        // For example, 16000 * 1 * 2 = 32000 bytes per second.
        val byteRate = sampleRate * channels * 2
        return ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray())
            // The RIFF size is the file size minus 8. For 32000 data bytes it is 36 + 32000 =
            // 32036.
            putInt(36 + pcmBytes)
            put("WAVE".toByteArray())
            put("fmt ".toByteArray())
            putInt(16) // rozmiar chunka fmt
            putShort(1) // PCM
            putShort(channels.toShort())
            putInt(sampleRate)
            putInt(byteRate)
            // Block align is the bytes per frame: 2 for mono, 4 for stereo.
            putShort((channels * 2).toShort()) // block align
            putShort(16) // bity na próbkę
            put("data".toByteArray())
            putInt(pcmBytes)
        }.array()
    }

    /** Zapisuje `pcm` (16-bit mono, little-endian) jako plik WAV. */
    fun write(file: File, pcm: ByteArray, sampleRate: Int) {
        // Writes the 44-byte header and then the data. Channels keep the default of 1.
        FileOutputStream(file).use { out ->
            out.write(header(pcm.size, sampleRate))
            out.write(pcm)
        }
    }
}
