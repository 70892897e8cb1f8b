package pl.weltetor.parlo.core

/** Comparison status of a token. */
enum class TokenStatus { OK, MISSING, EXTRA, SUBSTITUTED, MISPLACED }
