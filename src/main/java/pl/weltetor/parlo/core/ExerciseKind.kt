/*
 * Kinds of daily step; advancing an INTERLEAVED step never changes card schedules.
 */
package pl.weltetor.parlo.core

enum class ExerciseKind { REVIEW, NEW, INTERLEAVED }
