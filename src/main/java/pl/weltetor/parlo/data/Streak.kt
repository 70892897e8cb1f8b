package pl.weltetor.parlo.data

import java.time.LocalDate

/**
 * Consecutive days listed in [doneDays], counting back from today.
 * A missing "today" does not break the streak as long as "yesterday" is done.
 */
fun streak(doneDays: List<String>, today: LocalDate): Int {
    // Duplicate dates count only once.
    val days = doneDays.toSet()
    var cursor = if (days.contains(today.toString())) today else today.minusDays(1)
    var count = 0
    // Entries match only as ISO yyyy-MM-dd strings; any other format never counts.
    while (days.contains(cursor.toString())) {
        count++
        cursor = cursor.minusDays(1)
    }
    return count
}
