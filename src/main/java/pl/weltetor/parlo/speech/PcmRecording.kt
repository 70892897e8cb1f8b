package pl.weltetor.parlo.speech

/** Surowe PCM 16-bit mono + informacja, czy wykryto mowę. */
class PcmRecording(
    val pcm: ByteArray,
    val speechDetected: Boolean,
    val sampleRate: Int = PcmRecorder.SAMPLE_RATE,
)
