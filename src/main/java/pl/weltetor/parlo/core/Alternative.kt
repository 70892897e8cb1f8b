package pl.weltetor.parlo.core

/**
 * One possible reading of what the learner said. `confidence` is the recognizer's
 * score, or null when it reports none.
 */
data class Alternative(val transcript: String, val confidence: Float? = null)
