package pl.weltetor.parlo.core

/** What the recognizer produced, judged and gated. */
sealed interface Assessment {

    /** Nothing was picked up: no non-blank alternatives. */
    data object NoSpeech : Assessment

    /**
     * assess returns this only when at least one alternative was non-blank.
     */
    data class Ok(
        /** The alternative that came closest to the expected sentence, trimmed. */
        val heard: String,
        val compare: CompareResult,
        /**
         * The recognizer's score for [heard], or null when none was reported or it
         * was not positive.
         */
        val confidence: Float?,
        /** true when the match was exact or the score reached [MIN_RELIABLE_CONFIDENCE]. */
        val reliable: Boolean,
    ) : Assessment {
        /**
         * Rebuilt on every read from the other fields, so it always matches them.
         */
        val score: SpeechScore
            get() = SpeechScore(compare.wordAccuracy, compare.exact, confidence, reliable)
    }
}
