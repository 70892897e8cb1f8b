package pl.weltetor.parlo.core

// Three silent turns in a row: the drill stops blaming and waits.
const val MAX_SILENT_IN_A_ROW = 3

// Maps an assessment to the attempt's outcome: only an exact match is correct.
fun outcomeOf(a: Assessment): AttemptOutcome =
        when (a) {
            is Assessment.Ok -> if (a.compare.exact) AttemptOutcome.CORRECT else AttemptOutcome.WRONG
            Assessment.NoSpeech -> AttemptOutcome.SILENT
        }

// The automatic grade: any mistake grades AGAIN, a hint HARD, otherwise GOOD.
fun autoGrade(mistakes: Int, helped: Boolean): MemoryGrade =
        when {
            mistakes > 0 -> MemoryGrade.AGAIN
            helped -> MemoryGrade.HARD
            else -> MemoryGrade.GOOD
        }
