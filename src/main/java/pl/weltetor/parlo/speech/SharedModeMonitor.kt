package pl.weltetor.parlo.speech

/**
 * Liczy kolejne podejrzane obserwacje; zgłasza `true`, gdy jest ich
 * co najmniej [threshold] z rzędu.
 */
class SharedModeMonitor(
    private val threshold: Int = 2,
) {
    private var suspectInARow = 0

    /** Podejrzana obserwacja zwiększa licznik, każda inna go zeruje. */
    fun observe(suspicious: Boolean): Boolean {
        // With threshold 2: true, true returns true. True, false, true returns false, because each
        // non-suspicious call resets the count.
        suspectInARow = if (suspicious) suspectInARow + 1 else 0
        return suspectInARow >= threshold
    }
}
