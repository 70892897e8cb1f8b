package pl.weltetor.parlo.speech

import pl.weltetor.parlo.core.Assessment
import pl.weltetor.parlo.core.AttemptOutcome

/**
 * Each capture ends as exactly one of these: a graded round, an immediate retry or a stop.
 */
sealed interface AttemptResult {
    /**
     * [note] carries the capture error when the round was judged without a
     * recognised answer; [assessment] is null whenever no Ok assessment exists.
     */
    data class Judged(
        val outcome: AttemptOutcome,
        val assessment: Assessment.Ok?,
        val note: CaptureError? = null,
    ) : AttemptResult

    /** Ask for the sentence again right away. */
    data object Retry : AttemptResult

    /** Capture can't go on; [error] says why. */
    data class Stop(val error: CaptureError) : AttemptResult
}
