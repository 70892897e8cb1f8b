/*
 * Persists Progress and Settings as JSON strings in one private preferences file under separate
 * keys. Loads return defaults when a key is missing or its JSON fails to decode.
 */
package pl.weltetor.parlo.data

import android.content.Context
import android.content.SharedPreferences

class ProgressStore(context: Context) {
    private val prefs = context.getSharedPreferences("parlo", Context.MODE_PRIVATE)

    fun loadProgress(): Progress =
        prefs.getString("progress", null)
            ?.let { stored ->
                runCatching { parloJson.decodeFromString<Progress>(stored) }
                    // Progress that can't be read is kept aside, so the next save doesn't erase it.
                    .onFailure { prefs.edit().putString("progress_unreadable", stored).apply() }
                    .getOrNull()
            }
            ?: Progress()

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background.
     */
    fun saveProgress(p: Progress) {
        prefs.edit().putString("progress", parloJson.encodeToString(p)).apply()
    }

    /**
     * Unlike progress, unreadable settings are not kept aside, so the next save replaces them with
     * defaults.
     */
    fun loadSettings(): Settings =
        prefs.getString("settings", null)
            ?.let { runCatching { parloJson.decodeFromString<Settings>(it) }.getOrNull() }
            ?: Settings()

    fun saveSettings(s: Settings) {
        prefs.edit().putString("settings", parloJson.encodeToString(s)).apply()
    }
}
