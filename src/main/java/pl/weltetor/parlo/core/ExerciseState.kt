package pl.weltetor.parlo.core

// The observable state of one step, without android/UI deps.
// The reducer is pure; the app supplies the silence counter.
data class ExerciseState(
    val phase: Phase = Phase.LISTEN,
    val revealed: Boolean = false,
    val mistakes: Int = 0,
    val helped: Boolean = false,
) {
    val italianVisible: Boolean get() = phase != Phase.LISTEN || revealed
    val grade: MemoryGrade get() = autoGrade(mistakes, helped)

    // Reveals the answer; revealing before any attempt counts as help.
    fun reveal(): ExerciseState =
        copy(revealed = true, helped = helped || phase == Phase.LISTEN)

    // A new sentence revealed while still listening goes straight to recall.
    fun skipToRecall(isNew: Boolean): Boolean =
        isNew && phase == Phase.LISTEN && revealed

    fun after(outcome: AttemptOutcome, silentBefore: Int): Pair<ExerciseState, AfterAttempt> =
        when (outcome) {
            AttemptOutcome.CORRECT -> copy(phase = Phase.CORRECT) to AfterAttempt.ADVANCE
            AttemptOutcome.WRONG -> copy(phase = Phase.WRONG, mistakes = mistakes + 1) to AfterAttempt.SHOW_MODEL
            AttemptOutcome.SILENT ->
                if (silentBefore + 1 >= MAX_SILENT_IN_A_ROW) {
                    copy(mistakes = mistakes + 1) to AfterAttempt.PAUSE
                } else {
                    copy(phase = Phase.WRONG, mistakes = mistakes + 1) to AfterAttempt.SHOW_MODEL
                }
        }
}
