/*
 * Shadow of AudioTrack for tests that play the chime: every short-sample write reports its full
 * size as written, so a static track holds data and play() accepts it.
 */
package pl.weltetor.parlo

import android.media.AudioTrack
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack

/**
 * The device's AudioTrack for the chime: Robolectric's shadow takes no short samples, which leaves
 * a static track without data, so that play() refuses it; here the samples are taken as written.
 */
@Implements(AudioTrack::class)
class StaticAudioTrack : ShadowAudioTrack() {
    @Implementation
    @Suppress("UNUSED_PARAMETER")
    protected fun native_write_short(data: ShortArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int = size
}
