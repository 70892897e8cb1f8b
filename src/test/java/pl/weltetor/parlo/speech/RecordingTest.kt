/*
 * Tests the end-of-speech detector on synthetic frames and the WAV writer's header fields and
 * data.
 */
package pl.weltetor.parlo.speech

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class RecordingTest {
    /**
     * A square wave alternating +level and -level, so each sample's amplitude is level.
     */
    private fun frame(level: Short) = ShortArray(1600) { if (it % 2 == 0) level else (-level).toShort() }

    @Test
    fun endpointerEndsAfterSilenceFollowingSpeech() {
        val e = Endpointer()
        repeat(5) { e.feed(frame(50)) }
        // One loud frame after quiet ones starts speech; the fifteenth quiet frame after it ends
        // it.
        assertEquals(Endpointer.State.SPEAKING, e.feed(frame(5000)))
        repeat(14) { assertEquals(Endpointer.State.SPEAKING, e.feed(frame(50))) }
        assertEquals(Endpointer.State.DONE_SPEECH, e.feed(frame(50)))
    }

    @Test
    fun endpointerGivesUpWhenNothingIsSaidForSixSeconds() {
        val e = Endpointer()
        // Level 100 never counts as speech; the sixtieth quiet frame gives up, with no speech
        // detected.
        repeat(59) { assertEquals(Endpointer.State.WAITING, e.feed(frame(100))) }
        assertEquals(Endpointer.State.DONE_NO_SPEECH, e.feed(frame(100)))
        assertEquals(false, e.speechDetected)
    }

    @Test
    fun keptRecordingIsAWavFileWithItsHeader() {
        val pcm = ByteArray(32_000) { it.toByte() }
        val file = File.createTempFile("attempt", ".wav").apply { deleteOnExit() }
        Wav.write(file, pcm, 16_000)
        val bytes = file.readBytes()
        val h = ByteBuffer.wrap(bytes, 0, 44).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("RIFF", String(bytes, 0, 4))
        // The RIFF size is the data plus 36 header bytes: 32000 + 36 = 32036.
        assertEquals(32_036, h.getInt(4))
        assertEquals("WAVEfmt ", String(bytes, 8, 8))
        // Mono at 16000 Hz with two bytes per sample gives a byte rate of 32000 and a block align
        // of 2.
        assertEquals(1, h.getShort(22).toInt())
        assertEquals(16_000, h.getInt(24))
        assertEquals(32_000, h.getInt(28))
        assertEquals(2, h.getShort(32).toInt())
        assertEquals("data", String(bytes, 36, 4))
        assertEquals(32_000, h.getInt(40))
        assertArrayEquals(pcm, bytes.copyOfRange(44, bytes.size))
    }
}
