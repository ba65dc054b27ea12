// Stand-in for CameraX (the device's camera, not served here): only what CameraActivity uses.
// takePicture writes one real JPEG frame, coloured by the bound lens, to the asked file.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Executor;

public final class ImageCapture extends UseCase
{
    public static final int CAPTURE_MODE_MINIMIZE_LATENCY = 1;
    private static final int FRAME_WIDTH = 640;
    private static final int FRAME_HEIGHT = 480;

    private int targetRotation;

    private ImageCapture(final int targetRotation)
    {
        this.targetRotation = targetRotation;
    }

    public int getTargetRotation()
    {
        return targetRotation;
    }

    public void setTargetRotation(final int rotation)
    {
        targetRotation = rotation;
    }

    public void takePicture(final OutputFileOptions options,
                            final Executor executor,
                            final OnImageSavedCallback callback)
    {
        final Integer lens = boundLensFacing;
        executor.execute(() -> {
            if (lens == null)
            {
                callback.onError(new ImageCaptureException("Not bound to a camera", null));
                return;
            }
            // Instead of a camera image, the saved JPEG is a fixed 640 by 480 frame of one solid
            // colour per lens, the same colours PreviewView shows.
            final Bitmap frame = Bitmap.createBitmap(FRAME_WIDTH, FRAME_HEIGHT, Bitmap.Config.ARGB_8888);
            frame.eraseColor(lens == CameraSelector.LENS_FACING_BACK ? Color.rgb(40, 90, 160) : Color.rgb(200, 120, 40));
            try (OutputStream out = new FileOutputStream(options.file))
            {
                if (!frame.compress(Bitmap.CompressFormat.JPEG, 90, out)) throw new IOException("JPEG encoding failed");
            }
            catch (final IOException error)
            {
                callback.onError(new ImageCaptureException("Cannot save capture", error));
                return;
            }
            finally
            {
                frame.recycle();
            }
            callback.onImageSaved(new OutputFileResults());
        });
    }

    public interface OnImageSavedCallback
    {
        void onImageSaved(OutputFileResults outputFileResults);

        void onError(ImageCaptureException exception);
    }

    /**
     * Empty in this stub, whereas CameraX's results also give the saved file's Uri through
     * getSavedUri.
     */
    public static final class OutputFileResults
    {
    }

    public static final class OutputFileOptions
    {
        final File file;

        OutputFileOptions(final File file)
        {
            this.file = file;
        }

        public static final class Builder
        {
            private final File file;

            public Builder(final File file)
            {
                this.file = file;
            }

            public OutputFileOptions build()
            {
                return new OutputFileOptions(file);
            }
        }
    }

    public static final class Builder
    {
        private int targetRotation;

        /**
         * The mode is ignored here, unlike CameraX, which uses it to trade capture latency against
         * image quality.
         */
        public Builder setCaptureMode(final int mode)
        {
            return this;
        }

        public Builder setTargetAspectRatio(final int ratio)
        {
            return this;
        }

        public Builder setTargetRotation(final int rotation)
        {
            targetRotation = rotation;
            return this;
        }

        public ImageCapture build()
        {
            return new ImageCapture(targetRotation);
        }
    }
}
