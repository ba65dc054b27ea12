// Stand-in for CameraX (the device's camera, not served here): only what CameraActivity uses.
package androidx.camera.core;

public final class Preview extends UseCase
{
    /** Where the preview frames go: the PreviewView of the stand-in. */
    public interface SurfaceProvider
    {
        void onFrame(int lensFacing);
    }

    private SurfaceProvider surfaceProvider;

    private Preview() {}

    public void setSurfaceProvider(final SurfaceProvider surfaceProvider)
    {
        this.surfaceProvider = surfaceProvider;
        if (surfaceProvider != null && boundLensFacing != null) surfaceProvider.onFrame(boundLensFacing);
    }

    /** Called when the provider binds this preview to a lens. */
    public void bound(final int lensFacing)
    {
        boundLensFacing = lensFacing;
        if (surfaceProvider != null) surfaceProvider.onFrame(lensFacing);
    }

    public static final class Builder
    {
        public Builder setTargetAspectRatio(final int ratio)
        {
            return this;
        }

        public Builder setTargetRotation(final int rotation)
        {
            return this;
        }

        public Preview build()
        {
            return new Preview();
        }
    }
}
