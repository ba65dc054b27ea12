// Stand-in for CameraX's preview (the device's camera, not served here): a View that shows the
// bound lens as a solid colour.
package androidx.camera.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.Preview;

public class PreviewView extends FrameLayout
{
    public enum ScaleType { FIT_CENTER }

    public enum ImplementationMode { COMPATIBLE }

    private ScaleType scaleType;
    private ImplementationMode implementationMode;

    public PreviewView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ScaleType getScaleType()
    {
        return scaleType;
    }

    public void setScaleType(final ScaleType scaleType)
    {
        this.scaleType = scaleType;
    }

    public ImplementationMode getImplementationMode()
    {
        return implementationMode;
    }

    public void setImplementationMode(final ImplementationMode implementationMode)
    {
        this.implementationMode = implementationMode;
    }

    public Preview.SurfaceProvider getSurfaceProvider()
    {
        // Frames become the view's background colour, set on the UI thread through post, matching
        // the colour ImageCapture saves for that lens.
        return lensFacing -> post(() -> setBackgroundColor(
            lensFacing == CameraSelector.LENS_FACING_BACK ? Color.rgb(40, 90, 160) : Color.rgb(200, 120, 40)));
    }
}
