package pl.weltetor.parlo.core

/** What one spoken attempt amounts to. */
enum class AttemptOutcome { CORRECT, WRONG, SILENT }
