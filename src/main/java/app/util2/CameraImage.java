package app.util2;

import android.graphics.Rect;
import android.media.Image;
import java.nio.ByteBuffer;

/** A camera frame in YUV_420_888: its planes, size, crop and frame info. Close releases it. */
public interface CameraImage extends AutoCloseable {
    /** One plane of the frame. */
    interface PlaneProxy {
        ByteBuffer getBuffer();

        int getRowStride();

        int getPixelStride();
    }

    FrameInfo getImageInfo();

    int getImageWidth();

    int getImageHeight();

    PlaneProxy[] getPlanes();

    Rect getCropRect();

    void setCropRect(Rect rect);

    /** The android.media.Image behind this frame, or null when there is none. */
    Image toMediaImage();

    @Override
    void close();
}
