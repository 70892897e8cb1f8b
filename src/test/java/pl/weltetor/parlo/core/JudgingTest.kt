/*
 * Tests judging: sentences matched across spelling, case, number and accent variants, each kind of
 * mistake with its feedback, Italian number words and their range, the choice among recognizer
 * alternatives with a confidence threshold, and the handling of each capture error.
 */
package pl.weltetor.parlo.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import pl.weltetor.parlo.speech.AttemptResult
import pl.weltetor.parlo.speech.CaptureError
import pl.weltetor.parlo.speech.CaptureResult
import pl.weltetor.parlo.speech.judgeAttempt

class JudgingTest {
    @Test
    fun transcriptsMatchTheCorpusWhateverTheirSpelling() {
        // Digits and spelled numbers, curly apostrophes and capitals, "ok" and "okay", and a
        // dropped accent all count as the same words.
        assertTrue(compareSentence("Ho ventitré anni.", "Ho 23 anni").exact)
        assertTrue(compareSentence("Dov'è la stazione?", "DOV’È LA STAZIONE").exact)
        assertTrue(compareSentence("Va bene, ok.", "va bene okay").exact)
        assertTrue(compareSentence("Posso vedere il menù?", "posso vedere il menu").exact)
    }

    @Test
    fun eachKindOfMistakeHasItsTokensAndItsFeedback() {
        // capisco is the match and Non is relabelled from missing to misplaced.
        val swapped = compareSentence("Non capisco.", "capisco non")
        assertEquals(listOf("Non"), swapped.misplaced)
        assertFalse(swapped.exact)
        assertTrue(feedbackMessage(swapped).contains("Zła kolejność: Non."))

        val missing = compareSentence("Mi chiamo Anna.", "mi chiamo")
        assertEquals(listOf("Anna"), missing.missing)
        // Two of three expected words are heard in place, and the single missing word takes the
        // singular form.
        assertEquals(2.0 / 3, missing.wordAccuracy, 1e-9)
        assertTrue(feedbackMessage(missing).startsWith("Brakuje słowa: Anna."))

        val extra = compareSentence("Quanto costa?", "quanto costa questo")
        assertEquals(listOf("questo"), extra.extra)
        assertFalse(extra.exact)
        assertTrue(feedbackMessage(extra).contains("Dodatkowe słowo: questo."))

        val substituted = compareSentence("Parli inglese?", "parli francese")
        assertEquals(listOf(Substitution("inglese", "francese")), substituted.substituted)
        assertTrue(feedbackMessage(substituted).contains("Zamiast „inglese” rozpoznano „francese”."))
        assertTrue(feedbackMessage(compareSentence("Parli inglese?", "parli inglese")).startsWith("Brawo!"))
    }

    @Test
    fun numbersAreSpelledInItalianUpTo9999() {
        // Both ends of 0..9999 and the shortened joins, as in ventuno and ventitré.
        val spelled = listOf(0, 21, 23, 100, 1000, 9999).map(::numberToItalian)
        assertEquals(listOf("zero", "ventuno", "ventitré", "cento", "mille", "novemilanovecentonovantanove"), spelled)
        assertThrows(IllegalArgumentException::class.java) { numberToItalian(-1) }
        assertThrows(IllegalArgumentException::class.java) { numberToItalian(10_000) }
    }

    @Test
    fun assessPicksTheBestAlternativeAndGatesReliabilityOnConfidence() {
        // The second alternative wins despite its lower confidence, because it matches exactly;
        // its heard text comes back trimmed.
        val best = assess("Non capisco.", listOf(Alternative("non capito", 0.9f), Alternative(" non capisco ", 0.1f)))
        best as Assessment.Ok
        assertEquals("non capisco", best.heard)
        assertTrue(best.compare.exact && best.reliable)

        fun reliable(confidence: Float?) =
            (assess("Non capisco.", listOf(Alternative("non capito", confidence))) as Assessment.Ok).reliable
        // Reliable from 0.6 inclusive; a missing or zero confidence is not reliable.
        assertEquals(listOf(false, true, false, false), listOf(0.59f, 0.6f, null, 0f).map(::reliable))
        // A transcript of blanks only counts as no speech.
        assertEquals(Assessment.NoSpeech, assess("Non capisco.", listOf(Alternative(" "))))
    }

    @Test
    fun captureErrorsStopRetryOrAreJudgedAsJudgeAttemptSays() {
        // A mode switch retries, an unrecognized attempt is judged wrong, no speech, busy and
        // other are judged silent, and the last four errors stop.
        fun judged(e: CaptureError) = judgeAttempt("Non capisco.", CaptureResult.Failure(e, null))
        assertEquals(AttemptResult.Retry, judged(CaptureError.MODE_SWITCHED))
        assertEquals(AttemptOutcome.WRONG, (judged(CaptureError.UNRECOGNIZED) as AttemptResult.Judged).outcome)
        for (e in listOf(CaptureError.NO_SPEECH, CaptureError.BUSY, CaptureError.OTHER))
            assertEquals(AttemptResult.Judged(AttemptOutcome.SILENT, null, e), judged(e))
        for (e in listOf(CaptureError.NOT_ALLOWED, CaptureError.NETWORK, CaptureError.LANGUAGE, CaptureError.UNSUPPORTED))
            assertEquals(AttemptResult.Stop(e), judged(e))
    }
}
