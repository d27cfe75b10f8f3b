package app.core

import app.util2.CameraImage

/**
 * A reader of camera frames. Each acquire gives null when no frame is queued and may throw
 * IllegalStateException when the reader can hand out no more frames.
 */
interface ImageReaderProxy {
    /** The newest queued frame; older queued frames are dropped. */
    fun acquireLatestImage(): CameraImage?

    /** The oldest queued frame. */
    fun acquireNextImage(): CameraImage?
}
