package pl.weltetor.parlo.speech

/** Źródło próbek PCM, np. mikrofon ([MicSource]). */
interface PcmSource {
    fun start()

    /** Czyta do `n` próbek (short); wynik <= 0 kończy nagrywanie. */
    fun read(buf: ShortArray, n: Int): Int

    /**
     * Called from a finally block, even when start() threw.
     */
    fun release()
}
