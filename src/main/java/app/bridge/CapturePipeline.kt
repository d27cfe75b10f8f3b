package app.bridge

import java.util.concurrent.ScheduledExecutorService

/** What a still capture waits with: the camera control, and how long 3A may take to converge. */
class CapturePipeline(
    val timeoutNanos: Long,
    val cameraControl: CameraControlImpl,
    val scheduledExecutor: ScheduledExecutorService,
)
