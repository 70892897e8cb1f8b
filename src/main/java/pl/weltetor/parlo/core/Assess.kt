package pl.weltetor.parlo.core

/**
 * A reported confidence at or above this makes a non-exact result reliable.
 */
const val MIN_RELIABLE_CONFIDENCE = 0.6f

/**
 * Turn a recognizer's list of what it thought it heard into an [Assessment]:
 * [Assessment.NoSpeech] when every alternative is blank, otherwise the alternative
 * that compares best against the expected sentence.
 */
fun assess(expected: String, alternatives: List<Alternative>): Assessment {
    // Blank transcripts never reach scoring, so an empty or all-blank list gives NoSpeech.
    val candidates = alternatives.filter { it.transcript.isNotBlank() }
    if (candidates.isEmpty()) return Assessment.NoSpeech

    var bestAlt = candidates[0]
    var best = compareSentence(expected, bestAlt.transcript)
    for (alt in candidates.drop(1)) {
        val score = compareSentence(expected, alt.transcript)
        // Strictly better only: ties keep the earlier alternative.
        if (score.wordAccuracy > best.wordAccuracy || (score.exact && !best.exact)) {
            best = score
            bestAlt = alt
        }
    }

    // A zero or negative score counts as unreported, so it cannot make a result reliable.
    val confidence = bestAlt.confidence?.takeIf { it > 0f }
    // An exact match is reliable at any confidence; otherwise 0.6 passes and 0.59 fails.
    val reliable = best.exact || (confidence != null && confidence >= MIN_RELIABLE_CONFIDENCE)
    // Scoring used the untrimmed transcript; only the reported text is trimmed.
    return Assessment.Ok(bestAlt.transcript.trim(), best, confidence, reliable)
}
