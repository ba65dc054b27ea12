// Stand-in for CameraX (the device's camera, not served here): only what CameraActivity uses.
package androidx.camera.core;

public class ImageCaptureException extends Exception
{
    public static final int ERROR_FILE_IO = 1;
    public static final int ERROR_INVALID_CAMERA = 4;

    private final int imageCaptureError;

    public ImageCaptureException(final int imageCaptureError, final String message, final Throwable cause)
    {
        super(message, cause);
        this.imageCaptureError = imageCaptureError;
    }

    public int getImageCaptureError()
    {
        return imageCaptureError;
    }
}
