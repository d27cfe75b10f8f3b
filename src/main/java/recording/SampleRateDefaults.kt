package recording

/** Sample rates that audio recorders commonly support, tried when the requested one is not. */
object SampleRateDefaults {
    val POSSIBLE_SAMPLE_RATES: List<Int> = listOf(48000, 44100, 22050, 16000, 11025, 8000)
}
