package pl.weltetor.parlo.core

import java.time.LocalDate

/**
 * Interval scheduler: the next interval grows with the grade and the previous
 * interval, and is capped at 365 days.
 */
object Scheduler {

    /** Next state after grading. */
    fun review(card: CardState?, id: String, grade: MemoryGrade, today: LocalDate): CardState {
        val prevInterval = card?.intervalDays ?: 0
        val interval = when (grade) {
            MemoryGrade.AGAIN -> 1
            // maxOf keeps the interval growing when truncation stalls: prev 1 gives (1 *
            // 1.2).toInt() = 1, so HARD yields 2.
            MemoryGrade.HARD -> if (prevInterval == 0) 1 else maxOf(prevInterval + 1, (prevInterval * 1.2).toInt())
            MemoryGrade.GOOD -> if (prevInterval == 0) 2 else maxOf(prevInterval + 1, (prevInterval * 2.5).toInt())
            MemoryGrade.EASY -> if (prevInterval == 0) 4 else maxOf(prevInterval + 2, (prevInterval * 3.5).toInt())
        }.coerceAtMost(365)
        // A lapse counts only for a card that already had state; AGAIN on a first review adds
        // none.
        return CardState(
            id = id,
            due = today.plusDays(interval.toLong()).toString(),
            intervalDays = interval,
            reps = (card?.reps ?: 0) + 1,
            lapses = (card?.lapses ?: 0) + if (grade == MemoryGrade.AGAIN && card != null) 1 else 0,
            lastReview = today.toString(),
            introduced = card?.introduced ?: today.toString(),
            recalledOn = card?.recalledOn,
        )
    }

    /**
     * New cards still available in today's budget: [newPerDay] minus the cards whose
     * [CardState.recalledOn] is today, never below zero.
     */
    fun remainingNew(cards: Map<String, CardState>, today: LocalDate, newPerDay: Int): Int {
        // Plain string comparison, so recalledOn must be in LocalDate.toString form.
        val seenToday = cards.values.count { it.recalledOn == today.toString() }
        return (newPerDay - seenToday).coerceAtLeast(0)
    }

    /**
     * Today's queue: due cards (earliest first, at most [maxReviews]), then cards not yet
     * in [cards] in [sentenceIds] order, limited by [remainingNew].
     */
    fun plan(
        sentenceIds: List<String>,
        cards: Map<String, CardState>,
        today: LocalDate,
        newPerDay: Int,
        maxReviews: Int = 20,
    ): List<String> {
        // ISO date strings sort chronologically; ids outside sentenceIds are dropped before take,
        // so they use no review slot.
        val dueIds = cards.values
            .filter { LocalDate.parse(it.due) <= today }
            .sortedBy { it.due }
            .map { it.id }
            .filter { it in sentenceIds }
            .take(maxReviews)
        val newIds = sentenceIds
            .filter { it !in cards }
            .take(remainingNew(cards, today, newPerDay))
        return dueIds + newIds
    }
}
