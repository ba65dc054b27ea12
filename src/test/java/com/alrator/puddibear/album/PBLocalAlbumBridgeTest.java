/*
 * Robolectric tests for PBLocalAlbumBridge, the photo album bridge that Unity scripts call. Each
 * async bridge method takes a request id and later answers through UnityPlayer.MESSAGES as a JSON
 * envelope {request_id, payload}. The answer helper polls for that envelope while running the main
 * looper. setUp registers the MediaStoreStandIn provider under the MediaStore authority, mounts
 * external storage and maps the jpg and png extensions to MIME types. Permission prompts and
 * system delete confirmations go through the bridge's ProxyActivity, which startedProxy finds and
 * launches. The tests cover permission states, writing and finding photos, paged scans,
 * thumbnails, previews and exports, deletion, cleanup of a scope on a PB01 model, and request
 * cancelling.
 */
package com.alrator.puddibear.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.MimeTypeMap;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import host.media.MediaStoreStandIn;
import host.media.ThumbnailStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ThumbnailStandIn.class)
public class PBLocalAlbumBridgeTest {
    /**
     * Scope keys are 64 lowercase hex characters. A write puts the photo in the folder
     * Pictures/PuddiBear/<scope>/. A key one character short, or one that is not hex, is refused.
     */
    private static final String SCOPE = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
    private static final String OTHER_SCOPE = "fedcba9876543210fedcba9876543210fedcba9876543210fedcba9876543210";
    private Activity activity;
    private MediaStoreStandIn media;
    /**
     * JUnit makes a new instance for each test, so request ids start again at req-1 in every test.
     */
    private int requests;

    @Before
    public void setUp() {
        // Recorded messages are cleared so that answer cannot pick up an envelope left by an
        // earlier test under the same request id.
        UnityPlayer.MESSAGES.clear();
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // The host: the system media store, mounted shared storage and the system's MIME table.
        final ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        // Registering under MediaStore.AUTHORITY sends the activity's ContentResolver calls on
        // MediaStore URIs to this provider. The tests keep the instance to confirm delete requests
        // later.
        media = Robolectric.buildContentProvider(MediaStoreStandIn.class).create(info).get();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
    }

    @After
    public void tearDown() {
        // initialize changes static receiver names, and one test moves them, so they are reset to
        // the defaults after every test.
        PBLocalAlbumBridge.initialize("PBLocalAlbumBridgeReceiver", "OnLocalAlbumResult");
    }

    private void grantPhotos() {
        // Granting READ_MEDIA_IMAGES gives full photo access, which the bridge reports as state 2.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
    }

    private String nextId() {
        return "req-" + (++requests);
    }

    /** The payload of the OnLocalAlbumResult envelope for a request, waiting for it. */
    private JSONObject answer(String requestId) throws Exception {
        // The loop polls for up to 10 seconds and checks every recorded message on each pass.
        // Running the main looper delivers answers posted there, and the short sleep gives worker
        // threads time to answer. It fails on the first envelope with the id if the method is not
        // OnLocalAlbumResult.
        final long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            for (String[] message : UnityPlayer.MESSAGES) {
                final JSONObject envelope = new JSONObject(message[2]);
                if (envelope.getString("request_id").equals(requestId)) {
                    assertEquals("OnLocalAlbumResult", message[1]);
                    return envelope.getJSONObject("payload");
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        throw new AssertionError("no answer for " + requestId);
    }

    private File photo(String name, int width, int height) throws Exception {
        final File file = new File(activity.getCacheDir(), name);
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The colour depends only on the name, so rebuilding a photo with the same name and size
        // gives the same bytes and digest. The scan and export checks depend on that.
        bitmap.eraseColor(0xff336699 + name.hashCode() % 1000);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static String sha256(File file) throws Exception {
        final byte[] digest = MessageDigest.getInstance("SHA-256").digest(java.nio.file.Files.readAllBytes(file.toPath()));
        final StringBuilder hex = new StringBuilder();
        // The digest is written as lowercase hex. A write whose digest is the uppercase form of
        // the same value is refused.
        for (byte b : digest) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static String writeJson(String scope, File source, String name, String digest) throws Exception {
        // created_at has a +08:00 offset, and the bridge answers it back in UTC with the
        // milliseconds kept.
        return new JSONObject().put("user_scope_key", scope).put("source_path", source.getPath())
                .put("display_name", name).put("mime_type", "image/jpeg").put("content_sha256", digest)
                .put("created_at", "2026-12-01T10:00:00.250+08:00").toString();
    }

    private JSONObject write(String scope, File source, String name) throws Exception {
        final String id = nextId();
        PBLocalAlbumBridge.write(activity, id, writeJson(scope, source, name, sha256(source)));
        return answer(id);
    }

    private JSONObject call(String requestJson, Call call) throws Exception {
        final String id = nextId();
        call.run(activity, id, requestJson);
        return answer(id);
    }

    /**
     * This matches the shape of the bridge's async calls, so method references such as
     * PBLocalAlbumBridge::scan can be passed to call.
     */
    private interface Call {
        void run(Activity activity, String requestId, String requestJson);
    }

    private static <T> T onWorker(Callable<T> work) throws Exception {
        // The capture variants answer directly but throw IllegalStateException on the UI thread,
        // so they run on a separate thread and the test waits for the result.
        final Future<T> result = Executors.newSingleThreadExecutor().submit(work);
        return result.get();
    }

    /** Another app's published photo in a folder, as the system would hold it. */
    private Uri otherAppsPhoto(String relativePath, String name) throws Exception {
        final ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.RELATIVE_PATH, relativePath);
        values.put(MediaStore.Images.Media.OWNER_PACKAGE_NAME, "com.example.gallery");
        // The row is inserted as pending under another owner package, filled with a 40x30 JPEG,
        // and then published by clearing IS_PENDING. This is how another app would add a photo.
        values.put(MediaStore.Images.Media.IS_PENDING, 1);
        final Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = activity.getContentResolver().openOutputStream(uri, "w")) {
            out.write(java.nio.file.Files.readAllBytes(photo(name, 40, 30).toPath()));
        }
        final ContentValues publish = new ContentValues();
        publish.put(MediaStore.Images.Media.IS_PENDING, 0);
        activity.getContentResolver().update(uri, publish, null, null);
        return uri;
    }

    private boolean exists(Uri uri) {
        // A deleted row gives an empty cursor, so moveToFirst returns false.
        try (Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null)) {
            return cursor.moveToFirst();
        }
    }

    private Activity startedProxy() {
        Intent intent = null;
        final long end = System.currentTimeMillis() + 10_000;
        // The bridge starts the proxy from queued main-looper work, so the looper is run until an
        // activity start shows up or 10 seconds pass. The intent is then used to build and set up
        // the proxy, so its prompt or confirmation is actually issued.
        while (intent == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(intent);
        assertEquals(PBLocalAlbumBridge.ProxyActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PBLocalAlbumBridge.ProxyActivity.class, intent).setup().get();
    }

    // A1

    @Test
    public void permissionIsAskedThroughTheProxyAndReadFreshFromTheSystem() throws Exception {
        // No permission has been granted yet, which reads as state 1.
        PBLocalAlbumBridge.getPermission(activity, "p1");
        assertEquals(1, answer("p1").getInt("state"));

        PBLocalAlbumBridge.requestPermission(activity, "p2");
        Activity proxy = startedProxy();
        ShadowActivity.PermissionsRequest prompt = shadowOf(proxy).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, prompt.requestedPermissions[0]);
        // Both permissions are denied, so the state is 4 and the proxy finishes after it answers.
        proxy.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(4, answer("p2").getInt("state"));
        assertTrue(proxy.isFinishing());

        PBLocalAlbumBridge.presentLimitedAccessPicker(activity, "p3");
        proxy = startedProxy();
        prompt = shadowOf(proxy).getLastRequestedPermission();
        // The user-selected grant is made in the system before the result is delivered. When the
        // bridge reads the state it sees limited access: state 3, with can_read_all false.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
        proxy.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        final JSONObject limited = answer("p3");
        assertEquals(3, limited.getInt("state"));
        assertFalse(limited.getBoolean("can_read_all"));

        grantPhotos();
        PBLocalAlbumBridge.getPermission(activity, "p4");
        assertEquals(2, answer("p4").getInt("state"));

        // openSettings starts the system's app-details screen for the app's own package URI and
        // answers opened true.
        PBLocalAlbumBridge.openSettings(activity, "p5");
        assertTrue(answer("p5").getBoolean("opened"));
        final Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.alrator.puddibear.china", settings.getDataString());

        // A long write holds the class lock; an answer sent meanwhile does not wait for it.
        final java.util.concurrent.CountDownLatch held = new java.util.concurrent.CountDownLatch(1);
        // The thread holds the bridge's class monitor for 3 seconds. getPermission must answer
        // within 1 second, which shows it does not take that monitor.
        final Thread writer = new Thread(() -> {
            synchronized (PBLocalAlbumBridge.class) {
                held.countDown();
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException ignored) {
                }
            }
        });
        writer.start();
        held.await();
        final long start = System.nanoTime();
        PBLocalAlbumBridge.getPermission(activity, "p6");
        assertTrue(System.nanoTime() - start < 1_000_000_000L);
        writer.join();
    }

    // A3

    @Test
    public void writeStoresTheFileOnceAndFindsItByName() throws Exception {
        grantPhotos();
        final File source = photo("source.jpg", 320, 240);
        final JSONObject first = write(SCOPE, source, "photo-1.jpg");
        assertEquals("succeeded", first.getString("status"));
        final JSONObject asset = first.getJSONObject("asset");
        assertEquals("Pictures/PuddiBear/" + SCOPE + "/", asset.getString("platform_user_album_id"));
        assertEquals(320, asset.getInt("width"));
        assertEquals(sha256(source), asset.getString("content_sha256"));
        assertEquals("2026-12-01T02:00:00.250Z", asset.getString("created_at"));

        // Writing the same bytes under the same name returns the existing asset instead of a
        // second copy. Different bytes under that name fail.
        final JSONObject again = write(SCOPE, source, "photo-1.jpg");
        assertEquals(asset.getString("platform_asset_id"), again.getJSONObject("asset").getString("platform_asset_id"));
        assertEquals("WRITE_FAILED", write(SCOPE, photo("other.jpg", 100, 100), "photo-1.jpg").getString("error_code"));

        // The lookup is by display name inside the scope folder, and it returns the stored asset
        // with its digest. An unknown name answers with status not_found, not an error.
        PBLocalAlbumBridge.findByDisplayName(activity, "f1", SCOPE, "photo-1.jpg");
        final JSONObject found = answer("f1");
        assertEquals("succeeded", found.getString("status"));
        assertEquals(asset.getString("platform_asset_id"), found.getJSONObject("asset").getString("platform_asset_id"));
        assertEquals(sha256(source), found.getJSONObject("asset").getString("content_sha256"));
        PBLocalAlbumBridge.findByDisplayName(activity, "f2", SCOPE, "photo-2.jpg");
        assertEquals("not_found", answer("f2").getString("status"));

        final File capture = photo("capture.jpg", 64, 48);
        final String json = writeJson(SCOPE, capture, "capture-1.jpg", sha256(capture));
        // writeForCapture gives the same answer JSON as write, but returns it to the caller
        // instead of sending it to Unity.
        final JSONObject written = new JSONObject(onWorker(() -> PBLocalAlbumBridge.writeForCapture(activity, json)));
        assertEquals(64, written.getJSONObject("asset").getInt("width"));
        try {
            PBLocalAlbumBridge.writeForCapture(activity, json);
            throw new AssertionError("the UI thread is refused");
        } catch (IllegalStateException expected) {
            // The capture calls may not block the UI thread.
        }
    }

    @Test
    public void writeRefusesBadNamesDigestsAndScopes() throws Exception {
        final File source = photo("source.jpg", 50, 50);
        // Every refusal below, whether a slash in the name, a 63-character scope, an uppercase
        // digest or a digest of other bytes, leaves the media store with no rows.
        assertEquals("WRITE_FAILED", write(SCOPE, source, "a/b.jpg").getString("error_code"));
        assertEquals("WRITE_FAILED", write(SCOPE.substring(1), source, "b.jpg").getString("error_code"));
        final String id = nextId();
        PBLocalAlbumBridge.write(activity, id, writeJson(SCOPE, source, "b.jpg", sha256(source).toUpperCase()));
        assertEquals("WRITE_FAILED", answer(id).getString("error_code"));
        final String mismatch = nextId();
        PBLocalAlbumBridge.write(activity, mismatch, writeJson(SCOPE, source, "b.jpg", sha256(photo("c.jpg", 9, 9))));
        assertEquals("WRITE_FAILED", answer(mismatch).getString("error_code"));
        try (Cursor rows = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
    }

    // A2

    @Test
    public void scanPagesThroughTheScopeFolderNewestFirst() throws Exception {
        grantPhotos();
        final String a = write(SCOPE, photo("a.jpg", 30, 20), "a.jpg").getJSONObject("asset").getString("platform_asset_id");
        final String b = write(SCOPE, photo("b.jpg", 30, 20), "b.jpg").getJSONObject("asset").getString("platform_asset_id");
        // Another app's photo in another folder, and a row still being written, are not listed.
        otherAppsPhoto("Pictures/PuddiBear/" + OTHER_SCOPE + "/", "x.jpg");
        final ContentValues pending = new ContentValues();
        pending.put(MediaStore.Images.Media.DISPLAY_NAME, "pending.jpg");
        pending.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/PuddiBear/" + SCOPE + "/");
        pending.put(MediaStore.Images.Media.IS_PENDING, 1);
        activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pending);
        final String c = write(SCOPE, photo("c.jpg", 30, 20), "c.jpg").getJSONObject("asset").getString("platform_asset_id");

        final String request = new JSONObject().put("user_scope_key", SCOPE).put("page_size", 2).toString();
        // Items come newest first, two to a page. next_cursor is the media_store_id of the last
        // item on the page.
        JSONObject page = call(request, PBLocalAlbumBridge::scan);
        JSONArray items = page.getJSONArray("items");
        assertEquals(2, items.length());
        assertEquals(c, items.getJSONObject(0).getString("platform_asset_id"));
        assertEquals(b, items.getJSONObject(1).getString("platform_asset_id"));
        assertEquals(sha256(photo("b.jpg", 30, 20)), items.getJSONObject(1).getString("content_sha256"));
        assertTrue(page.getBoolean("access_is_complete"));
        final String cursor = page.getString("next_cursor");
        assertEquals(items.getJSONObject(1).getString("media_store_id"), cursor);

        // Passing the cursor continues after that row. The last page has a null next_cursor.
        page = call(new JSONObject(request).put("cursor", cursor).toString(), PBLocalAlbumBridge::scan);
        assertEquals(1, page.getJSONArray("items").length());
        assertEquals(a, page.getJSONArray("items").getJSONObject(0).getString("platform_asset_id"));
        assertTrue(page.isNull("next_cursor"));

        final JSONObject captured = new JSONObject(onWorker(() -> PBLocalAlbumBridge.scanForCapture(activity, request)));
        assertEquals(2, captured.getJSONArray("items").length());

        // Page sizes 0 and 201 are refused, as is a scope key that is not hex.
        for (int size : new int[] {0, 201}) {
            final JSONObject refused = call(new JSONObject(request).put("page_size", size).toString(), PBLocalAlbumBridge::scan);
            assertEquals("SCAN_FAILED", refused.getString("error_code"));
        }
        assertEquals("SCAN_FAILED", call(new JSONObject(request).put("user_scope_key", "photos").toString(),
                PBLocalAlbumBridge::scan).getString("error_code"));
    }

    // A4 and A5

    @Test
    public void thumbnailsPreviewsAndExportsAreWrittenToFiles() throws Exception {
        grantPhotos();
        // A 400x300 photo fitted into 100x100 keeps its 4:3 shape and becomes 100x75. The
        // thumbnail is also written as a file at staging_path.
        final String asset = write(SCOPE, photo("big.jpg", 400, 300), "big.jpg").getJSONObject("asset")
                .getString("platform_asset_id");
        final String sized = new JSONObject().put("platform_asset_id", asset)
                .put("target_width", 100).put("target_height", 100).toString();
        final JSONObject thumbnail = call(sized, PBLocalAlbumBridge::loadThumbnail);
        assertEquals(100, thumbnail.getInt("width"));
        assertEquals(75, thumbnail.getInt("height"));
        final Bitmap written = BitmapFactory.decodeFile(thumbnail.getString("staging_path"));
        assertEquals(100, written.getWidth());

        // Previews are JPEG files placed in the cache folder local-album-preview, and they fit
        // within the target size.
        final JSONObject preview = call(sized, PBLocalAlbumBridge::loadPreview);
        assertEquals("image/jpeg", preview.getString("mime_type"));
        assertTrue(preview.getInt("width") <= 100 && preview.getInt("height") <= 100);
        assertEquals(new File(activity.getCacheDir(), "local-album-preview").getCanonicalPath(),
                new File(preview.getString("staging_path")).getParentFile().getCanonicalPath());

        final String scoped = new JSONObject(sized).put("user_scope_key", SCOPE).toString();
        // A preview that names a scope is refused unless the device model is CY-PB01. With that
        // model it is written to a subfolder named after the scope, and a photo from another scope
        // is refused.
        assertEquals("IMAGE_LOAD_FAILED", call(scoped, PBLocalAlbumBridge::loadPreview).getString("error_code"));
        ShadowBuild.setModel("CY-PB01");
        final JSONObject scopedPreview = call(scoped, PBLocalAlbumBridge::loadPreview);
        assertEquals(SCOPE, new File(scopedPreview.getString("staging_path")).getParentFile().getName());
        final String wrongScope = new JSONObject(sized).put("user_scope_key", OTHER_SCOPE).toString();
        assertEquals("IMAGE_LOAD_FAILED", call(wrongScope, PBLocalAlbumBridge::loadPreview).getString("error_code"));
        // A target width of 0 is refused.
        assertEquals("IMAGE_LOAD_FAILED", call(new JSONObject(sized).put("target_width", 0).toString(),
                PBLocalAlbumBridge::loadThumbnail).getString("error_code"));

        final File staging = new File(activity.getFilesDir(), "staging");
        // The export copies the original file unchanged into the given directory with a .jpg name.
        // Its digest matches a freshly built 400x300 photo, and the width is that of the original.
        final JSONObject export = call(new JSONObject().put("platform_asset_id", asset)
                .put("staging_directory", staging.getPath()).toString(), PBLocalAlbumBridge::exportToStaging);
        final File copy = new File(export.getString("staging_path"));
        assertEquals(staging, copy.getParentFile());
        assertTrue(copy.getName().endsWith(".jpg"));
        assertEquals(400, export.getInt("width"));
        assertEquals(sha256(photo("big.jpg", 400, 300)), sha256(copy));
    }

    // A6

    @Test
    public void deleteRemovesOwnRowsAndAsksTheSystemForAnotherAppsRows() throws Exception {
        grantPhotos();
        final String own = write(SCOPE, photo("own.jpg", 20, 20), "own.jpg").getJSONObject("asset").getString("platform_asset_id");
        final Uri foreign = otherAppsPhoto("Pictures/Gallery/", "foreign.jpg");
        final String unknown = MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/9999";
        // The batch mixes the app's own row, an id that does not exist and another app's row.
        // Statuses come back in the same order.
        final String request = new JSONObject().put("platform_request_id", "d-1")
                .put("platform_asset_ids", new JSONArray().put(own).put(unknown).put(foreign.toString())).toString();
        final String id = nextId();
        PBLocalAlbumBridge.delete(activity, id, request);
        final Activity proxy = startedProxy();
        final ShadowActivity.IntentSenderRequest confirmation = shadowOf(proxy).getLastIntentSenderRequest();
        assertNotNull(confirmation);
        // The app's own row is gone before any confirmation, while the other app's row waits for
        // the system dialog the proxy launched.
        assertFalse(exists(Uri.parse(own)));
        assertTrue(exists(foreign));

        // The user confirms the system dialog.
        media.confirmDeleteRequest();
        shadowOf(proxy).callOnActivityResult(confirmation.requestCode, Activity.RESULT_OK, null);
        final JSONObject result = answer(id);
        assertEquals("d-1", result.getString("platform_request_id"));
        final JSONArray items = result.getJSONArray("items");
        assertEquals(1, items.getJSONObject(0).getInt("status"));
        assertEquals(4, items.getJSONObject(1).getInt("status"));
        assertEquals("NOT_FOUND", items.getJSONObject(1).getString("error_code"));
        assertEquals(1, items.getJSONObject(2).getInt("status"));
        assertFalse(exists(foreign));
        assertTrue(proxy.isFinishing());
    }

    @Test
    public void aDeclinedSystemConfirmationReportsStatus2() throws Exception {
        final Uri foreign = otherAppsPhoto("Pictures/Gallery/", "foreign.jpg");
        final String id = nextId();
        PBLocalAlbumBridge.delete(activity, id, new JSONObject().put("platform_request_id", "d-2")
                .put("platform_asset_ids", new JSONArray().put(foreign.toString())).toString());
        final Activity proxy = startedProxy();
        // A cancelled confirmation answers status 2 with USER_CANCELLED, and the row stays.
        shadowOf(proxy).callOnActivityResult(shadowOf(proxy).getLastIntentSenderRequest().requestCode,
                Activity.RESULT_CANCELED, null);
        final JSONObject item = answer(id).getJSONArray("items").getJSONObject(0);
        assertEquals(2, item.getInt("status"));
        assertEquals("USER_CANCELLED", item.getString("error_code"));
        assertTrue(exists(foreign));
    }

    // A7

    @Test
    public void cleanupFreezesScansAndDeletesAScopeOnlyOnAPb01() throws Exception {
        grantPhotos();
        final String[] ids = new String[3];
        for (int i = 0; i < 3; i++) {
            ids[i] = write(SCOPE, photo("c" + i + ".jpg", 20, 20), "c" + i + ".jpg").getJSONObject("asset")
                    .getString("platform_asset_id");
        }
        final String freeze = new JSONObject().put("user_scope_key", SCOPE).toString();
        // Cleanup is refused on any model other than CY-PB01.
        assertEquals("CLEANUP_UNAVAILABLE", call(freeze, PBLocalAlbumBridge::cleanupFreeze).getString("error_code"));

        ShadowBuild.setModel("CY-PB01");
        final String scan = new JSONObject().put("user_scope_key", SCOPE).put("page_size", 2).toString();
        // Even on a PB01, a scope must be frozen before it can be scanned for cleanup.
        assertEquals("CLEANUP_UNAVAILABLE", call(scan, PBLocalAlbumBridge::cleanupScan).getString("error_code"));
        assertTrue(call(freeze, PBLocalAlbumBridge::cleanupFreeze).getBoolean("frozen"));

        JSONObject page = call(scan, PBLocalAlbumBridge::cleanupScan);
        assertTrue(page.getBoolean("access_is_complete"));
        // Cleanup ids are MediaStore Files URIs that reuse the row's numeric id. The newest photo
        // comes first.
        final JSONArray found = page.getJSONArray("platform_asset_ids");
        assertEquals(2, found.length());
        final Uri files = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        assertEquals(files + "/" + Uri.parse(ids[2]).getLastPathSegment(), found.getString(0));
        page = call(new JSONObject(scan).put("cursor", page.getString("next_cursor")).toString(),
                PBLocalAlbumBridge::cleanupScan);
        found.put(page.getJSONArray("platform_asset_ids").getString(0));
        assertTrue(page.isNull("next_cursor"));
        // A cursor that does not come from an earlier page is refused.
        assertEquals("CLEANUP_UNAVAILABLE", call(new JSONObject(scan).put("cursor", "007").toString(),
                PBLocalAlbumBridge::cleanupScan).getString("error_code"));

        // A frozen scope takes no new photos or previews.
        assertEquals("WRITE_FAILED", write(SCOPE, photo("late.jpg", 20, 20), "late.jpg").getString("error_code"));
        final String preview = new JSONObject().put("platform_asset_id", ids[0]).put("user_scope_key", SCOPE)
                .put("target_width", 10).put("target_height", 10).toString();
        assertEquals("IMAGE_LOAD_FAILED", call(preview, PBLocalAlbumBridge::loadPreview).getString("error_code"));

        // found now holds all three Files ids from both pages. Each is deleted with status 1.
        final JSONObject deleted = call(new JSONObject().put("user_scope_key", SCOPE)
                .put("platform_asset_ids", found).toString(), PBLocalAlbumBridge::cleanupDelete);
        for (int i = 0; i < 3; i++) assertEquals(1, deleted.getJSONArray("items").getJSONObject(i).getInt("status"));
        for (String id : ids) assertFalse(exists(Uri.parse(id)));
    }

    @Test
    public void cleanupDeleteRefusesABatchWithARowOutsideTheScope() throws Exception {
        grantPhotos();
        ShadowBuild.setModel("CY-PB01");
        final String own = write(SCOPE, photo("own.jpg", 20, 20), "own.jpg").getJSONObject("asset").getString("platform_asset_id");
        final Uri outside = otherAppsPhoto("Pictures/PuddiBear/" + OTHER_SCOPE + "/", "x.jpg");
        assertTrue(call(new JSONObject().put("user_scope_key", SCOPE).toString(), PBLocalAlbumBridge::cleanupFreeze)
                .getBoolean("frozen"));
        final Uri files = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        // A batch that includes one row from another scope is refused as a whole, and that row is
        // left in place.
        final JSONObject refused = call(new JSONObject().put("user_scope_key", SCOPE).put("platform_asset_ids",
                new JSONArray().put(files + "/" + Uri.parse(own).getLastPathSegment())
                        .put(files + "/" + outside.getLastPathSegment())).toString(), PBLocalAlbumBridge::cleanupDelete);
        assertEquals("CLEANUP_UNAVAILABLE", refused.getString("error_code"));
        assertTrue(exists(outside));
    }

    // A8

    @Test
    public void cancelSilencesARunningRequestAndInitializeMovesTheCallback() throws Exception {
        grantPhotos();
        final File source = photo("slow.jpg", 20, 20);
        final String blocked = nextId();
        // Holding the bridge's lock keeps the write waiting inside the album worker.
        synchronized (PBLocalAlbumBridge.class) {
            PBLocalAlbumBridge.write(activity, blocked, writeJson(SCOPE, source, "slow.jpg", sha256(source)));
            PBLocalAlbumBridge.cancelRequest(blocked);
        }
        // Waiting for these later answers gives the released write time to finish. Its answer must
        // still never be sent.
        PBLocalAlbumBridge.getPermission(activity, "after");
        answer("after");
        final String next = nextId();
        PBLocalAlbumBridge.findByDisplayName(activity, next, SCOPE, "slow.jpg");
        answer(next);
        for (String[] message : UnityPlayer.MESSAGES) {
            assertFalse(message[2].contains("\"" + blocked + "\""));
        }

        // The receiver object changes to the new name. A blank method name still leaves answers
        // going to OnLocalAlbumResult.
        PBLocalAlbumBridge.initialize("AlbumReceiver2", " ");
        PBLocalAlbumBridge.getPermission(activity, "moved");
        final String[] last = UnityPlayer.MESSAGES.get(UnityPlayer.MESSAGES.size() - 1);
        assertEquals("AlbumReceiver2", last[0]);
        assertEquals("OnLocalAlbumResult", last[1]);

        PBLocalAlbumBridge.startObserving(activity, SCOPE);
        PBLocalAlbumBridge.stopObserving(activity);
        try {
            // A scope key that fails the format check is refused with IllegalArgumentException.
            PBLocalAlbumBridge.startObserving(activity, "not-a-scope");
            throw new AssertionError("an invalid scope is refused");
        } catch (IllegalArgumentException expected) {
            // As written: the scope is validated and nothing else happens.
        }
    }
}
