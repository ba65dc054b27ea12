// Stand-in for the media store's thumbnails (part of the Android host): ContentResolver.loadThumbnail
// goes through ImageDecoder, which Robolectric's default graphics mode cannot run. This decodes the
// item's bytes with BitmapFactory and scales them to fit the asked size, as the system's thumbnail
// does. Everything else stays Robolectric's ContentResolver.
package host.media;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.CancellationSignal;
import android.util.Size;

import java.io.IOException;
import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContentResolver;

@Implements(ContentResolver.class)
public class ThumbnailStandIn extends ShadowContentResolver
{
    @RealObject
    private ContentResolver resolver;

    @Implementation
    protected Bitmap loadThumbnail(final Uri uri, final Size size, final CancellationSignal signal)
        throws IOException
    {
        final Bitmap full;
        try (InputStream input = resolver.openInputStream(uri))
        {
            full = input == null ? null : BitmapFactory.decodeStream(input);
        }
        if (full == null) throw new IOException("No image at " + uri);
        if (signal != null) signal.throwIfCanceled();
        final float scale = Math.min(1f, Math.min(
            (float) size.getWidth() / full.getWidth(), (float) size.getHeight() / full.getHeight()));
        return scale >= 1f ? full : Bitmap.createScaledBitmap(full,
            Math.max(1, Math.round(full.getWidth() * scale)),
            Math.max(1, Math.round(full.getHeight() * scale)), true);
    }
}
