package pl.weltetor.parlo.core

/** Score of a spoken attempt against the expected sentence. */
data class SpeechScore(
    val wordAccuracy: Double,
    val exact: Boolean,
    /** Recognizer confidence, or null when not available. */
    val confidence: Float?,
    /** Whether the score can be trusted. */
    val reliable: Boolean,
)
