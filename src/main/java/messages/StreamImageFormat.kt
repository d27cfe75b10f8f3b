package messages

/** The payload an image stream sends per frame; analysis relies on this order. */
enum class StreamImageFormat { JPEG, YUV_420, NV21, BGRA_8888 }
