package pl.weltetor.parlo.core

/** What the drill should do next after an attempt has been assessed. */
enum class AfterAttempt {
    ADVANCE,
    SHOW_MODEL,
    PAUSE,
}
