/*
 * Lists the three screen values: home, session and settings.
 */
package pl.weltetor.parlo.ui

enum class Screen { HOME, SESSION, SETTINGS }
