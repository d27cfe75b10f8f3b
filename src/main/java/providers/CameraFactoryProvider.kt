package providers

/** Placeholder provider that a camera config carries; the camera itself is not rebuilt here. */
class CameraFactoryProvider
