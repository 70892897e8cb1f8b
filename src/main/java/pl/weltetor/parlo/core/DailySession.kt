package pl.weltetor.parlo.core

import java.time.LocalDate
import pl.weltetor.parlo.data.Progress

/**
 * The whole daily loop. A session is the plan for the day plus an index; walking
 * it is driven by the listener's speech (or, as a manual escape hatch, by a memory
 * grade). Everything here is pure: no UI, no android.util.Log.
 */
data class DailySession private constructor(
        private val sentenceIds: List<String>,
        private val day: LocalDate,
        private val goal: Int,
        val progress: Progress,
        val exercises: List<Exercise>,
        val index: Int = 0,
) {
    val current: Exercise? get() = exercises.getOrNull(index)

    // A presented new sentence comes back after a short ladder of already
    // known cards, inserted right after the current step.
    fun retryNew(): DailySession {
        val c = checkNotNull(current)
        check(c.kind == ExerciseKind.NEW)
        val ladder = sentenceIds
            .asSequence()
            .filter { it in progress.cards }
            .take(INTERLEAVED_REVIEWS)
            .map { Exercise(it, ExerciseKind.INTERLEAVED) }
            .toList()
        // No known card to put in between: the retry waits before recall instead.
        val retry = c.copy(waitBeforeRecall = ladder.isEmpty())
        return copy(
                exercises = exercises.take(index + 1) + ladder + retry + exercises.drop(index + 1),
                index = index + 1,
        )
    }

    // A correct spoken attempt grades the step. A new sentence said while the
    // answer was visible is not graded but retried after the short ladder.
    fun spokenCorrectly(grade: MemoryGrade, answerVisible: Boolean): DailySession =
            if (current?.kind == ExerciseKind.NEW && answerVisible) retryNew() else advance(grade, fromSpeech = true)

    // Manual act: an explicit memory grade, bypassing speech.
    fun ratedManually(grade: MemoryGrade): DailySession = advance(grade, fromSpeech = false)

    private fun advance(grade: MemoryGrade, fromSpeech: Boolean): DailySession {
        val c = current ?: return this
        val cards =
                when (c.kind) {
                    ExerciseKind.REVIEW -> {
                        val reviewed = Scheduler.review(progress.cards[c.id], c.id, grade, day)
                        progress.cards + (c.id to reviewed)
                    }
                    ExerciseKind.NEW -> {
                        // Only a spoken attempt schedules a new card; a manual
                        // rating leaves it unscheduled.
                        if (fromSpeech) {
                            val b = Scheduler.review(null, c.id, grade, day).copy(recalledOn = day.toString())
                            progress.cards + (c.id to b)
                        } else {
                            progress.cards
                        }
                    }
                    ExerciseKind.INTERLEAVED -> progress.cards // drills the card, schedules nothing
                }
        val finishedToday = index + 1 == exercises.size
        val done =
                progress.copy(
                        cards = cards,
                        doneDays =
                                if (
                                        finishedToday &&
                                                day.toString() !in progress.doneDays &&
                                                Scheduler.remainingNew(cards, day, goal) == 0
                                )
                                        progress.doneDays + day.toString()
                                else progress.doneDays,
                )
        return copy(progress = done, index = index + 1)
    }

    companion object {
        // Most known cards put between a new sentence and its retry.
        private const val INTERLEAVED_REVIEWS = 3

        fun start(sentenceIds: List<String>, progress: Progress, day: LocalDate, goal: Int): DailySession {
            val ids = Scheduler.plan(sentenceIds, progress.cards, day, goal)
            val exercises = ids.map { Exercise(it, if (it in progress.cards) ExerciseKind.REVIEW else ExerciseKind.NEW) }
            return DailySession(sentenceIds, day, goal, progress, exercises, 0)
        }
    }
}
