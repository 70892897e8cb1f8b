/*
 * Serializable record of card states by key and done-day strings, both defaulting empty.
 */
package pl.weltetor.parlo.data

import kotlinx.serialization.Serializable
import pl.weltetor.parlo.core.CardState

@Serializable
data class Progress(
    val cards: Map<String, CardState> = emptyMap(),
    val doneDays: List<String> = emptyList(),
)
