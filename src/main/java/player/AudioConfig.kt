package player

/** How audio is played, as the Flutter side sends it. */
data class AudioConfig(
    val isSpeakerphoneOn: Boolean,
    val stayAwake: Boolean,
    val contentType: Int,
    val usageType: Int,
    val audioFocus: Int,
    val audioMode: Int
)
