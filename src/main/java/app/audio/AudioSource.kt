package app.audio

import android.media.AudioRecord
import java.util.concurrent.Executor

/** Microphone input of a recording; executor is its audio thread. */
class AudioSource(val executor: Executor, private val audioRecord: AudioRecord) {
    fun release() {
        audioRecord.release()
    }
}
