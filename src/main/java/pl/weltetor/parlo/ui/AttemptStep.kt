package pl.weltetor.parlo.ui

import pl.weltetor.parlo.core.AfterAttempt
import pl.weltetor.parlo.core.ExerciseState
import pl.weltetor.parlo.speech.AttemptResult
import pl.weltetor.parlo.speech.judgeAttempt

/**
 * One answer, sequenced: capture, judge the transcription, roll the state on.
 *
 * 1. **Verdict before state.** The outcome is applied to the state only once a judged verdict
 *    is known; any other result is returned as it is.
 * 2. **Feedback only then.** Show the verdict, then chime, speak the model or stay silent as
 *    the new state says.
 *
 * Returns the result and the feedback applied, or null feedback when nothing was judged.
 */
suspend fun runAttempt(
    expected: String,
    state: ExerciseState,
    silentBefore: Int,
    ports: AttemptPorts,
): Pair<AttemptResult, AfterAttempt?> {
    val result = judgeAttempt(expected, ports.capture())
    // Anything but a judged verdict returns before the state or any feedback port is touched, so
    // only capture has run.
    if (result !is AttemptResult.Judged) return result to null
    val (newState, after) = state.after(result.outcome, silentBefore)
    // The rolled-on state is shown, not the one passed in.
    ports.show(newState, result, after)
    // The feedback suspends, so it has finished by the time runAttempt returns.
    when (after) {
        AfterAttempt.ADVANCE -> ports.chime()
        AfterAttempt.SHOW_MODEL -> ports.speakModel()
        // Pause still shows the verdict, just with no sound.
        AfterAttempt.PAUSE -> {}
    }
    return result to after
}
