/*
 * Holds a token's shown text beside a separate key string, visible only within this module.
 */
package pl.weltetor.parlo.core

internal data class Tok(val shown: String, val key: String)
