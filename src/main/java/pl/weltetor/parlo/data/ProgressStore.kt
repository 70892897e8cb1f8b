package pl.weltetor.parlo.data

import android.content.Context
import android.content.SharedPreferences

class ProgressStore(context: Context) {
    private val prefs = context.getSharedPreferences("parlo", Context.MODE_PRIVATE)

    fun loadProgress(): Progress =
        prefs.getString("progress", null)
            ?.let { runCatching { parloJson.decodeFromString<Progress>(it) }.getOrNull() }
            ?: Progress()

    fun saveProgress(p: Progress) {
        // apply() returns before the write reaches disk.
        prefs.edit().putString("progress", parloJson.encodeToString(p)).apply()
    }

    fun loadSettings(): Settings =
        prefs.getString("settings", null)
            ?.let { runCatching { parloJson.decodeFromString<Settings>(it) }.getOrNull() }
            ?: Settings()

    fun saveSettings(s: Settings) {
        prefs.edit().putString("settings", parloJson.encodeToString(s)).apply()
    }
}
