/*
 * Tests review scheduling: interval growth by grade, lapse counting and the cap, and the daily
 * plan that puts due cards before new ones within the budget for new cards.
 */
package pl.weltetor.parlo.core

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test

class SchedulerTest {
    private val today = LocalDate.of(2026, 12, 16)

    private fun card(id: String, due: LocalDate, interval: Int = 3, recalledOn: String? = null) =
        CardState(id, due.toString(), interval, reps = 1, recalledOn = recalledOn)

    @Test
    fun reviewGrowsTheIntervalByGradeAndCountsLapses() {
        // Grades in declaration order; a first review gives 1, 1, 2 or 4 days and no lapse.
        val first = MemoryGrade.entries.map { Scheduler.review(null, "a", it, today).intervalDays }
        assertEquals(listOf(1, 1, 2, 4), first)
        val known = card("a", today, interval = 10).copy(lapses = 2)
        val next = MemoryGrade.entries.map { Scheduler.review(known, "a", it, today) }
        // From a 10-day interval the grades give 1, 12, 25 and 35 days, and only the first grade
        // adds a lapse.
        assertEquals(listOf(1, 12, 25, 35), next.map { it.intervalDays })
        assertEquals(listOf(3, 2, 2, 2), next.map { it.lapses })
        assertEquals(today.plusDays(25).toString(), next[2].due)
        assertEquals(0, Scheduler.review(null, "a", MemoryGrade.AGAIN, today).lapses)
        // GOOD on a 200-day interval is held at 365 days.
        assertEquals(365, Scheduler.review(card("a", today, interval = 200), "a", MemoryGrade.GOOD, today).intervalDays)
    }

    @Test
    fun planPutsDueCardsFirstEarliestFirstThenNewOnesWithinTheBudget() {
        val ids = listOf("a", "b", "c", "d", "e", "f")
        val cards = listOf(
            card("a", today.plusDays(1)),
            card("b", today),
            card("c", today.minusDays(2)),
            card("gone", today.minusDays(5)),
        ).associateBy { it.id }
        // Due cards earliest first, c before b; a is not due yet, gone is not among the ids, and d
        // and e fill the budget of two.
        assertEquals(listOf("c", "b", "d", "e"), Scheduler.plan(ids, cards, today, newPerDay = 2))

        // A card first recalled today uses one new slot: one is left, so only e joins, and with a
        // budget of one none does.
        val recalled = cards + ("d" to card("d", today.plusDays(2), recalledOn = today.toString()))
        assertEquals(1, Scheduler.remainingNew(recalled, today, 2))
        assertEquals(listOf("c", "b", "e"), Scheduler.plan(ids, recalled, today, newPerDay = 2))
        assertEquals(listOf("c", "b"), Scheduler.plan(ids, recalled, today, newPerDay = 1))
    }
}
