package pl.weltetor.parlo

import android.app.Activity
import android.content.Intent

/** Development hooks; a no-op in this build. */
object DevHooks {
    /**
     * Takes the activity and its intent, which may be null; does nothing here.
     */
    fun install(activity: Activity, intent: Intent?) {}
}
