package pl.weltetor.parlo.speech

import pl.weltetor.parlo.core.Assessment
import pl.weltetor.parlo.core.AttemptOutcome
import pl.weltetor.parlo.core.assess
import pl.weltetor.parlo.core.outcomeOf

/**
 * Interprets one capture result against the expected sentence.
 */
fun judgeAttempt(
    expected: String,
    r: CaptureResult,
): AttemptResult =
    when (r) {
        is CaptureResult.Success -> {
            // Every recogniser alternative is passed in, so the assessment can use any of them,
            // not just the top one.
            val assessment = assess(expected, r.alternatives)
            // The outcome comes from the full assessment, but only an Ok one is kept; any other
            // kind is stored as null.
            AttemptResult.Judged(outcomeOf(assessment), assessment as? Assessment.Ok)
        }

        is CaptureResult.Failure ->
            when (r.error) {
                // The recorder switched mode: ask for the sentence again.
                CaptureError.MODE_SWITCHED -> AttemptResult.Retry

                // That's speech the recogniser rejected, so it grades like a
                // wrong answer.
                CaptureError.UNRECOGNIZED ->
                    AttemptResult.Judged(
                        AttemptOutcome.WRONG,
                        null,
                        CaptureError.UNRECOGNIZED,
                    )

                // No speech detected, a busy recorder, or anything
                // unclassified: we don't know what was said, so the round is
                // judged silent and keeps the error as its note.
                CaptureError.NO_SPEECH,
                CaptureError.BUSY,
                CaptureError.OTHER,
                -> AttemptResult.Judged(AttemptOutcome.SILENT, null, r.error)

                else -> AttemptResult.Stop(r.error)
            }
    }
