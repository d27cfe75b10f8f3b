package audio

import android.util.Range

/** Requested audio parameters; -1 in a field means unspecified. */
class AudioSettings(val channelCount: Int, val encoding: Int) {
    companion object {
        // Marks a bitrate range the caller left open, so no clamping applies.
        @JvmField
        val UNSPECIFIED_RANGE: Range<Int> = Range(0, Int.MAX_VALUE)
    }
}
