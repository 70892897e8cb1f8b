package pl.weltetor.parlo.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * A single PL↔IT sentence pair.
 * audio, pronunciation, alternatives and note are optional and default to null.
 */
@Serializable
data class Sentence(
    val id: String,          // stable id
    val pl: String,          // Polish
    val it: String,          // Italian
    val category: String,
    val level: String,
    val note: String? = null,
    val audio: String? = null,
    val pronunciation: List<String>? = null,
    val alternatives: List<String>? = null
)

/**
 * Unknown JSON keys are skipped instead of failing decoding; fields still at their defaults,
 * including nulls, are written when encoding.
 */
val parloJson = Json { ignoreUnknownKeys = true; encodeDefaults = true }

/**
 * Expects a top-level JSON array and throws on malformed input or a missing required field.
 */
fun parseSentences(json: String): List<Sentence> = parloJson.decodeFromString(json)
