// Stand-in for CameraX (the device's camera, not served here): only what CameraActivity uses.
package androidx.camera.core;

public class ImageCaptureException extends Exception
{
    public ImageCaptureException(final String message, final Throwable cause)
    {
        super(message, cause);
    }
}
