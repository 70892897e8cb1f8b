package pl.weltetor.parlo.core

// The learner's memory grade, with the label shown for it.
enum class MemoryGrade(val value: Int, val label: String) {
    AGAIN(1, "Nie pamiętam"),
    HARD(2, "Trudno"),
    GOOD(3, "Dobrze"),
    EASY(4, "Łatwo"),
}
