/*
 * Immutable, serializable review record for one card, with its dates kept as strings.
 */
package pl.weltetor.parlo.core

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from decoded input and then take those defaults.
 */
@Serializable
data class CardState(
    val id: String,
    val due: String,
    val intervalDays: Int,
    val reps: Int,
    val lapses: Int = 0,
    val lastReview: String? = null,
    val introduced: String? = null,
    val recalledOn: String? = null,
)
