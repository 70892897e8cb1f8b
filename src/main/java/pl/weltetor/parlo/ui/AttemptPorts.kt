package pl.weltetor.parlo.ui

import pl.weltetor.parlo.core.AfterAttempt
import pl.weltetor.parlo.core.ExerciseState
import pl.weltetor.parlo.speech.AttemptResult
import pl.weltetor.parlo.speech.CaptureResult

/**
 * Side effects of speaking an answer, as ports, so a test can check the order a step
 * sequences them in without a microphone.
 *
 * Capture, the tone and the model playback suspend: the caller waits for each to finish
 * before going on. Showing the verdict does not suspend.
 */
interface AttemptPorts {
    suspend fun capture(): CaptureResult
    /**
     * Called once per judged attempt, after the state has rolled on and before any chime or model
     * playback.
     */
    fun show(state: ExerciseState, result: AttemptResult.Judged, action: AfterAttempt)
    suspend fun speakModel()
    suspend fun chime()
}
