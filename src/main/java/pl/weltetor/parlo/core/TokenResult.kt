package pl.weltetor.parlo.core

/** Comparison result for a single token. */
data class TokenResult(
    val status: TokenStatus,
    /** Expected token, if any. */
    val expected: String? = null,
    /** Heard token, if any. */
    val heard: String? = null,
)
