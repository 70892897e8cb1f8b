package pl.weltetor.parlo.core

/** One spoken word that was wrong: what was expected and what was heard. */
data class Substitution(val expected: String, val heard: String)
