/*
 * Step phases; the Italian text stays hidden only in LISTEN until revealed.
 */
package pl.weltetor.parlo.core

enum class Phase { LISTEN, CORRECT, WRONG }
