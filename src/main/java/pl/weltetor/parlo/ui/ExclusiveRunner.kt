/*
 * Runs one loop at a time: restart cancels the current job, calls onStop, and launches the new
 * block only after the job it replaces has ended. isRunning reads the latest job.
 */
package pl.weltetor.parlo.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Runs one loop at a time in [scope]. Stopping a loop cancels it and runs [onStop], which halts
 * what the loop may be waiting on.
 */
class ExclusiveRunner(private val scope: CoroutineScope, private val onStop: () -> Unit) {
    private var job: Job? = null

    /** True while the launched loop is active. */
    val isRunning: Boolean get() = job?.isActive == true

    /** Stops the running loop and launches [block] once that one has ended. */
    fun restart(block: suspend () -> Unit) {
        val previous = job
        stop()
        job = scope.launch {
            previous?.join()
            block()
        }
    }

    fun stop() {
        job?.cancel()
        onStop()
    }
}
