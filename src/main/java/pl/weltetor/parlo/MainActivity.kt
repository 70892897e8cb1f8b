/*
 * Shows the Compose UI with a view model scoped to this activity, and passes the launch intent and
 * each newly delivered intent to DevHooks.install, which does nothing in this build.
 */
package pl.weltetor.parlo

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import pl.weltetor.parlo.ui.ParloApp
import pl.weltetor.parlo.ui.ParloViewModel

class MainActivity : ComponentActivity() {

    /**
     * viewModels() keeps the same instance across configuration changes such as rotation, so UI
     * state survives the activity being recreated.
     */
    private val vm: ParloViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { ParloApp(vm = vm) }
        DevHooks.install(this, intent)
    }

    // Re-run the dev hooks for an intent delivered to the running activity.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        DevHooks.install(this, intent)
    }
}
