package pl.weltetor.parlo.speech

import java.io.File
import pl.weltetor.parlo.core.Alternative

/** One finished capture: the recogniser strings, plus the recording when
 * there is one. */
sealed interface CaptureResult {
    data class Success(val alternatives: List<Alternative>, val recording: File?) : CaptureResult

    /**
     * A failure may still carry a recording, just as a success may lack one.
     */
    data class Failure(val error: CaptureError, val recording: File?) : CaptureResult
}
