// Stand-in for the system media store (the MediaStore provider of the Android host). It hands
// rows, queries and files on to Robolectric's FakeMediaProvider and adds what that fake leaves
// out: size and dimensions filled from the file when a row is published, the HONORED_ARGS of a
// Bundle query, rows of another app refusing a direct delete, and the system's delete request
// (call "create_delete_request"), whose confirmation deletes the rows as the system dialog does.
// Register it for authority "media":
//   Robolectric.buildContentProvider(MediaStoreStandIn.class).create(info with authority "media")
package host.media;

import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.fakes.FakeMediaProvider;

public final class MediaStoreStandIn extends ContentProvider
{
    private static final String[] HONORED = {
        android.content.ContentResolver.QUERY_ARG_SQL_SELECTION,
        android.content.ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS,
        android.content.ContentResolver.QUERY_ARG_SQL_SORT_ORDER,
        MediaStore.QUERY_ARG_MATCH_PENDING,
        MediaStore.QUERY_ARG_MATCH_TRASHED,
    };

    private final FakeMediaProvider rows = new FakeMediaProvider();
    /** The rows of the delete request that the system dialog is showing, if any. */
    private List<Uri> deleteRequest = new ArrayList<>();

    @Override
    public boolean onCreate()
    {
        rows.attachInfo(getContext(), null);
        return true;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
                        final String[] selectionArgs, final String sortOrder)
    {
        return rows.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final Bundle queryArgs,
                        final CancellationSignal signal)
    {
        final Cursor cursor = rows.query(uri, projection, queryArgs, signal);
        final Bundle extras = new Bundle();
        extras.putStringArray("android.content.extra.HONORED_ARGS", HONORED);
        cursor.setExtras(extras);
        return cursor;
    }

    @Override
    public String getType(final Uri uri)
    {
        return rows.getType(uri);
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values)
    {
        final ContentValues owned = new ContentValues(values);
        if (!owned.containsKey(MediaStore.MediaColumns.OWNER_PACKAGE_NAME))
            owned.put(MediaStore.MediaColumns.OWNER_PACKAGE_NAME, getContext().getPackageName());
        return rows.insert(uri, owned);
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection,
                      final String[] selectionArgs)
    {
        final int count = rows.update(uri, values, selection, selectionArgs);
        final Integer pending = values.getAsInteger(MediaStore.MediaColumns.IS_PENDING);
        if (count > 0 && pending != null && pending == 0) publish(uri);
        return count;
    }

    /** A published row gets its size and dimensions from its file, as the system scans it. */
    private void publish(final Uri uri)
    {
        final File file = file(uri);
        final BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        final ContentValues scanned = new ContentValues();
        scanned.put(MediaStore.MediaColumns.SIZE, file.length());
        scanned.put(MediaStore.MediaColumns.WIDTH, Math.max(bounds.outWidth, 0));
        scanned.put(MediaStore.MediaColumns.HEIGHT, Math.max(bounds.outHeight, 0));
        rows.update(uri, scanned, null, null);
    }

    private File file(final Uri uri)
    {
        try (Cursor cursor = rows.query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null))
        {
            return cursor.moveToFirst() ? new File(cursor.getString(0)) : new File("");
        }
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs)
    {
        final List<String> files = new ArrayList<>();
        try (Cursor cursor = rows.query(uri, new String[] {
                MediaStore.MediaColumns.OWNER_PACKAGE_NAME, MediaStore.MediaColumns.DATA},
                selection, selectionArgs, null))
        {
            while (cursor.moveToNext())
            {
                // Ownership is compared with this provider's own package rather than the caller's,
                // and a plain SecurityException is thrown. The real media provider throws
                // RecoverableSecurityException, which carries the user action to grant access.
                if (!getContext().getPackageName().equals(cursor.getString(0)))
                    throw new SecurityException(uri + " is owned by " + cursor.getString(0));
                files.add(cursor.getString(1));
            }
        }
        return remove(uri, selection, selectionArgs, files);
    }

    private int remove(final Uri uri, final String selection, final String[] selectionArgs,
                       final List<String> files)
    {
        if (files.isEmpty()) return 0;
        final int count = rows.delete(uri, selection, selectionArgs);
        for (final String path : files) new File(path).delete();
        return count;
    }

    @Override
    public ParcelFileDescriptor openFile(final Uri uri, final String mode) throws FileNotFoundException
    {
        return rows.openFile(uri, mode);
    }

    @Override
    public Bundle call(final String method, final String arg, final Bundle extras)
    {
        // Only create_delete_request is answered. Any other method throws here, while the real
        // media provider also answers the write, trash and favorite requests.
        if (!MediaStore.CREATE_DELETE_REQUEST_CALL.equals(method))
            throw new UnsupportedOperationException(method);
        final ClipData clip = extras.getParcelable(MediaStore.EXTRA_CLIP_DATA);
        final List<Uri> uris = new ArrayList<>();
        for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
        deleteRequest = uris;
        final Bundle result = new Bundle();
        result.putParcelable(MediaStore.EXTRA_RESULT, PendingIntent.getActivity(getContext(), 0,
            new Intent("android.provider.action.DELETE_REQUEST"), PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    /** The user confirms the system's delete dialog: its rows are deleted, whoever owns them. */
    public void confirmDeleteRequest()
    {
        for (final Uri uri : deleteRequest)
        {
            final File file = file(uri);
            final List<String> files = new ArrayList<>();
            if (file.getPath().length() > 0) files.add(file.getPath());
            remove(uri, null, null, files);
        }
        deleteRequest = new ArrayList<>();
    }
}
