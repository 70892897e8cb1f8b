package pl.weltetor.parlo.core

/**
 * Wynik porownania zdania wzorcowego z rozpoznanym tekstem.
 */
data class CompareResult(
    val exact: Boolean,
    val tokens: List<TokenResult>,
    val missing: List<String>,
    val extra: List<String>,
    val substituted: List<Substitution>,
    val misplaced: List<String>,
    val wordAccuracy: Double,
)
