package app.bridge

import java.util.concurrent.Executor

/** Triggers AE precapture on the camera thread (executor). */
class PrecaptureTrigger(val executor: Executor, val control: CameraControlImpl)
