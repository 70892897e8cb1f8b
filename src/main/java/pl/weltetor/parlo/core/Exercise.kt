package pl.weltetor.parlo.core

data class Exercise(
    val id: String,
    val kind: ExerciseKind,
    // pause before the recall attempt instead of starting it at once
    val waitBeforeRecall: Boolean = false,
)
