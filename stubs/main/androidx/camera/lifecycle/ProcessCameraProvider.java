// Stand-in for CameraX (the device's camera, not served here): a device with a back and a front
// lens; binding hands the lens to the use cases, unbinding takes it away.
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.Preview;
import androidx.camera.core.UseCase;
import androidx.concurrent.futures.ResolvableFuture;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;

public final class ProcessCameraProvider
{
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();
    private final List<UseCase> bound = new ArrayList<>();

    private ProcessCameraProvider() {}

    public static ListenableFuture<ProcessCameraProvider> getInstance(final Context context)
    {
        final ResolvableFuture<ProcessCameraProvider> future = ResolvableFuture.create();
        future.set(INSTANCE);
        return future;
    }

    public boolean hasCamera(final CameraSelector selector)
    {
        return selector.lensFacing == CameraSelector.LENS_FACING_BACK
            || selector.lensFacing == CameraSelector.LENS_FACING_FRONT;
    }

    /**
     * The owner is ignored: use cases stay bound until unbindAll, while CameraX also unbinds them
     * when that lifecycle is destroyed.
     */
    public void bindToLifecycle(final LifecycleOwner owner, final CameraSelector selector, final UseCase... useCases)
    {
        if (!hasCamera(selector)) throw new IllegalArgumentException("No camera for the selector");
        for (final UseCase useCase : useCases)
        {
            if (useCase instanceof Preview) ((Preview) useCase).bound(selector.lensFacing);
            else useCase.boundLensFacing = selector.lensFacing;
            bound.add(useCase);
        }
    }

    public void unbindAll()
    {
        for (final UseCase useCase : bound) useCase.boundLensFacing = null;
        bound.clear();
    }
}
