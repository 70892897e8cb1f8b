package pl.weltetor.parlo.data

import kotlinx.serialization.Serializable

/**
 * User settings: how many new sentences are introduced per day, plus the speech rate.
 */
@Serializable
data class Settings(
    val newPerDay: Int = 1,
    val speechRate: Float = 1.0f
)
