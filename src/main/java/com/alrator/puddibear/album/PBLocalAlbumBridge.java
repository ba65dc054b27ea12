/*
 * Connects a Unity host to Android's MediaStore for a per-user image folder under Pictures. It
 * reports and requests photo permission, pages through a scope's images, writes images it has
 * checked against a digest, and renders thumbnails or previews into the cache. It also exports
 * assets to a staging folder, deletes assets with system confirmation where needed, and freezes,
 * scans and deletes a scope for account cleanup. Public entry points register a request ID with a
 * cancel flag, then run on a single-thread executor or in ProxyActivity when a system prompt must
 * return a result. Each result goes back as a JSON envelope through emit to the configured Unity
 * object. A scope must be frozen before it can be cleanup-scanned or cleanup-deleted, and once
 * frozen, writes and new previews refuse it.
 */
package com.alrator.puddibear.album;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.RecoverableSecurityException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.util.Size;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PBLocalAlbumBridge {
    private static final String TAG = "PBLocalAlbum";
    private static final String PREFERENCES = "pb_local_album";
    /**
     * SharedPreferences key for the set of frozen scope keys. freezeCleanupScope only ever adds to
     * this set; isCleanupScopeFrozen reads it to block writes and previews and to allow the
     * cleanup scan and delete.
     */
    private static final String FROZEN_SCOPES_KEY = "account_deletion_frozen_scopes_v1";
    private static final String DEFAULT_CALLBACK_OBJECT = "PBLocalAlbumBridgeReceiver";
    private static final String DEFAULT_CALLBACK_METHOD = "OnLocalAlbumResult";
    /**
     * Intent extra keys for handing a request over to ProxyActivity. A delete on API 30+ also
     * carries its partial result and its authorization indexes as JSON, so the activity can finish
     * the payload after the system dialog closes.
     */
    private static final String PROXY_ACTION = "pb_local_album_action";
    private static final String PROXY_REQUEST_ID = "pb_local_album_request_id";
    private static final String PROXY_REQUEST_JSON = "pb_local_album_request_json";
    private static final String PROXY_DELETE_RESULT_JSON = "pb_local_album_delete_result_json";
    private static final String PROXY_AUTHORIZATION_INDEXES_JSON =
            "pb_local_album_authorization_indexes_json";
    private static final String PROXY_INTENT_SENDER = "pb_local_album_intent_sender";
    private static final String ACTION_REQUEST_PERMISSION = "request_permission";
    private static final String ACTION_LIMITED_PICKER = "limited_picker";
    private static final String REQUESTED_PERMISSION_KEY = "photos_permission_requested";
    private static final String ACTION_DELETE_API30 = "delete_api30";
    private static final String ACTION_DELETE_API29 = "delete_api29";
    /**
     * Request codes that tell ProxyActivity which of its callbacks a returning result belongs to.
     */
    private static final int PERMISSION_REQUEST_CODE = 51041;
    private static final int DELETE_CONFIRMATION_REQUEST_CODE = 51042;
    private static final int DELETE_API29_REQUEST_CODE = 51043;
    /**
     * Values reported in the permission payload's "state" field. permissionPayload chooses exactly
     * one of them.
     */
    private static final int PERMISSION_NOT_DETERMINED = 1;
    private static final int PERMISSION_AUTHORIZED = 2;
    private static final int PERMISSION_LIMITED = 3;
    private static final int PERMISSION_DENIED = 4;

    /**
     * There is one worker thread, so scans, writes, exports, image loads, cleanups and most
     * deletes run one at a time in submission order. A slow scan that hashes many files delays
     * every later request.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Holds the cancel flag of each outstanding request ID. An ID stays here from registerRequest
     * until completeRequest, and while it is present the same ID is refused as a duplicate.
     */
    private static final ConcurrentHashMap<String, AtomicBoolean> activeRequests =
            new ConcurrentHashMap<>();
    /**
     * Only thumbnail loads on API 29+ put a signal here. cancelRequest can then abort the system
     * thumbnail load while it is still running.
     */
    private static final ConcurrentHashMap<String, CancellationSignal> cancellationSignals =
            new ConcurrentHashMap<>();
    private static String callbackObject = DEFAULT_CALLBACK_OBJECT;
    private static String callbackMethod = DEFAULT_CALLBACK_METHOD;
    /**
     * Filled in lazily on the first send by a reflective lookup and reused afterwards. It is read
     * and written only under unityLock.
     */
    private static Method unitySendMessage;
    /**
     * Guards the callback target and orders sends. It is not the class lock, which a write or a
     * cleanup freeze holds for as long as it runs.
     */
    private static final Object unityLock = new Object();

    /**
     * The class holds only static state and static entry points, so it is never instantiated.
     */
    private PBLocalAlbumBridge() {
    }

    /**
     * A null or blank argument keeps the current value, so either half of the callback target can
     * be changed on its own. Taking unityLock means a send that is in progress never sees one new
     * half and one old half.
     */
    public static void initialize(String configuredObject, String configuredMethod) {
        synchronized (unityLock) {
            if (configuredObject != null && !configuredObject.trim().isEmpty()) {
                callbackObject = configuredObject;
            }
            if (configuredMethod != null && !configuredMethod.trim().isEmpty()) {
                callbackMethod = configuredMethod;
            }
        }
    }

    /**
     * Runs on the caller's thread and never registers the ID, so it cannot fail as a duplicate and
     * cannot be cancelled.
     */
    public static void getPermission(Activity activity, String requestId) {
        emit(requestId, "permission", permissionPayload(activity));
    }

    /**
     * The ID is not registered. ProxyActivity reports the outcome later with the operation name
     * "request_permission".
     */
    public static void requestPermission(Activity activity, String requestId) {
        launchProxy(activity, requestId, ACTION_REQUEST_PERMISSION);
    }

    /**
     * Any failure to start the settings screen, including a missing handler, is reported as
     * opened=false with an error code instead of being thrown.
     */
    public static void openSettings(Activity activity, String requestId) {
        JSONObject payload = new JSONObject();
        try {
            activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + activity.getPackageName())));
            payload.put("opened", true);
        } catch (Throwable ignored) {
            try {
                payload.put("opened", false);
                payload.put("error_code", "SETTINGS_UNAVAILABLE");
            } catch (JSONException ignored2) {
            }
        }
        emit(requestId, "open_settings", payload);
    }

    /**
     * On API 34+ the proxy asks for the same permission set as requestPermission, including
     * user-selected visual media, and reports under "limited_picker". Older releases report
     * LIMITED_ACCESS_UNAVAILABLE at once.
     */
    public static void presentLimitedAccessPicker(Activity activity, String requestId) {
        if (Build.VERSION.SDK_INT >= 34) {
            launchProxy(activity, requestId, ACTION_LIMITED_PICKER);
            return;
        }

        JSONObject payload = new JSONObject();
        try {
            payload.put("opened", false);
            payload.put("error_code", "LIMITED_ACCESS_UNAVAILABLE");
        } catch (JSONException ignored) {
        }
        emit(requestId, "limited_picker", payload);
    }

    public static void scan(Activity activity, String requestId, String requestJson) {
        // Registration happens on the caller's thread, so a blank or duplicate ID throws to the
        // caller and nothing is queued or emitted.
        AtomicBoolean cancelled = registerRequest(requestId);
        // Only the application context is captured, so a queued task does not keep the activity
        // alive.
        Context applicationContext = activity.getApplicationContext();
        executor.execute(() -> {
            try {
                // A request cancelled while it waits in the queue stops here. The finally block
                // still removes its entry.
                throwIfCancelled(cancelled);
                JSONObject request = new JSONObject(requestJson);
                JSONObject permission = permissionPayload(applicationContext);
                Log.d(TAG, "scan start request=" + shortId(requestId)
                        + " sdk=" + Build.VERSION.SDK_INT
                        + " page_size=" + request.optInt("page_size", -1)
                        + " has_cursor=" + !request.isNull("cursor")
                        + " permission_state=" + permission.optInt("state", -1)
                        + " can_read_all=" + permission.optBoolean("can_read_all", false));
                JSONObject payload = scanInternal(applicationContext, request);
                Log.d(TAG, "scan success request=" + shortId(requestId)
                        + " items=" + payload.optJSONArray("items").length()
                        + " has_next_cursor=" + !payload.isNull("next_cursor")
                        + " access_is_complete=" + payload.optBoolean("access_is_complete", false));
                emitIfActive(requestId, cancelled, "scan", payload);
            } catch (Throwable failure) {
                // This catch also receives the InterruptedException that marks cancellation.
                // emitErrorIfActive then stays silent, so a cancelled scan produces no callback.
                JSONObject permission = permissionPayload(applicationContext);
                Log.e(TAG, "scan failed request=" + shortId(requestId)
                        + " sdk=" + Build.VERSION.SDK_INT
                        + " permission_state=" + permission.optInt("state", -1)
                        + " can_read_all=" + permission.optBoolean("can_read_all", false),
                        failure);
                emitErrorIfActive(requestId, cancelled, "scan", "SCAN_FAILED");
            } finally {
                // Runs on success, failure and cancellation alike, so the ID can be used again
                // once the task ends.
                completeRequest(requestId, cancelled);
            }
        });
    }

    public static void cleanupFreeze(Activity activity, String requestId, String requestJson) {
        runCleanup(activity, requestId, requestJson, "cleanupFreeze");
    }

    public static void cleanupScan(Activity activity, String requestId, String requestJson) {
        runCleanup(activity, requestId, requestJson, "cleanupScan");
    }

    public static void cleanupDelete(Activity activity, String requestId, String requestJson) {
        runCleanup(activity, requestId, requestJson, "cleanupDelete");
    }

    /**
     * Every cleanup failure collapses to CLEANUP_UNAVAILABLE: the device gate, a bad scope, a
     * scope that is not frozen, a query mismatch, or cancellation when not yet flagged. The order
     * freeze, then scan, then delete is enforced only by the frozen check.
     */
    private static void runCleanup(Activity activity, String requestId, String requestJson,
                                   String operation) {
        AtomicBoolean cancelled = registerRequest(requestId);
        Context applicationContext = activity.getApplicationContext();
        executor.execute(() -> {
            try {
                // The device gate runs before the request JSON is even parsed, so on other devices
                // every cleanup call fails the same way.
                requirePb01();
                throwIfCancelled(cancelled);
                JSONObject request = new JSONObject(requestJson);
                String scope = request.getString("user_scope_key");
                validateScope(scope);
                JSONObject payload;
                // Freezing again is harmless: the set already holds the scope, and
                // clearScopedPreviews returns early when the preview folder is gone.
                if ("cleanupFreeze".equals(operation)) {
                    freezeCleanupScope(applicationContext, scope);
                    // The preview folder is cleared only after the freeze has been committed. A
                    // preview that passed its frozen check earlier has already been written,
                    // because loadImage holds the class lock for both the check and the write, so
                    // it is removed here.
                    clearScopedPreviews(applicationContext.getCacheDir(), scope);
                    payload = new JSONObject()
                            .put("user_scope_key", scope)
                            .put("frozen", true);
                } else if (!isCleanupScopeFrozen(applicationContext, scope)) {
                    throw new IllegalStateException("Scope is not durably frozen");
                } else if ("cleanupScan".equals(operation)) {
                    payload = cleanupScanInternal(applicationContext, request, cancelled);
                } else {
                    payload = cleanupDeleteInternal(applicationContext, request, cancelled);
                }
                emitIfActive(requestId, cancelled, operation, payload);
            } catch (Throwable ignored) {
                emitErrorIfActive(requestId, cancelled, operation, "CLEANUP_UNAVAILABLE");
            } finally {
                completeRequest(requestId, cancelled);
            }
        });
    }

    /**
     * Passes when any one of model, device or product normalizes to the fixed literal, and throws
     * otherwise.
     */
    private static void requirePb01() {
        if (!isPb01Name(Build.MODEL) && !isPb01Name(Build.DEVICE)
                && !isPb01Name(Build.PRODUCT)) {
            throw new IllegalStateException("Account media cleanup is PB01-only");
        }
    }

    private static boolean isPb01Name(String value) {
        // Normalization removes every character that is not an ASCII letter or digit and
        // uppercases the rest, so names that differ only in dashes, spaces or letter case still
        // match.
        return value != null
                && "CYPB01".equals(value.replaceAll("[^a-zA-Z0-9]", "")
                        .toUpperCase(Locale.ROOT));
    }

    /**
     * The stored set is copied because a set returned by SharedPreferences must not be changed in
     * place. commit() writes synchronously and reports success, so the freeze is on disk before
     * any preview is cleared or "frozen" is reported. Holding the class lock orders this against
     * writeInternal and the preview write in loadImage.
     */
    private static synchronized void freezeCleanupScope(Context context, String scope) {
        validateScope(scope);
        HashSet<String> scopes = new HashSet<>(context.getSharedPreferences(
                PREFERENCES, Context.MODE_PRIVATE).getStringSet(
                        FROZEN_SCOPES_KEY, Collections.emptySet()));
        scopes.add(scope);
        if (!context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .edit().putStringSet(FROZEN_SCOPES_KEY, scopes).commit()) {
            throw new IllegalStateException("Freeze persistence failed");
        }
    }

    private static void clearScopedPreviews(File cacheDirectory, String scope)
            throws IOException {
        validateScope(scope);
        // The root is made canonical first, so comparing the child with its canonical form only
        // catches a scope folder that is itself a symlink or resolves somewhere else.
        File root = new File(cacheDirectory, "local-album-preview")
                .getCanonicalFile();
        File directory = new File(root, scope);
        if (!directory.getCanonicalFile().equals(directory)) {
            throw new IOException("Invalid preview directory");
        }
        if (!directory.exists()) return;
        File[] entries = directory.listFiles();
        if (entries == null) throw new IOException("Preview inventory unavailable");
        // Every entry must be a regular file that is not a symlink and must delete. A nested
        // folder or a failed delete aborts the operation, and files already removed stay removed.
        for (File entry : entries) {
            if (!entry.getCanonicalPath().equals(entry.getAbsolutePath())
                    || !entry.isFile() || !entry.delete()) {
                throw new IOException("Scoped preview removal failed");
            }
        }
        if (!directory.delete()) {
            throw new IOException("Scoped preview directory removal failed");
        }
    }

    private static boolean isCleanupScopeFrozen(Context context, String scope) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getStringSet(FROZEN_SCOPES_KEY, Collections.emptySet())
                .contains(scope);
    }

    /**
     * Queries the Files collection rather than Images, so cleanup covers any media type stored in
     * the scope folder. API 29+ names the primary external volume and older releases use the
     * legacy "external" name.
     */
    private static Uri cleanupCollection() {
        return MediaStore.Files.getContentUri(Build.VERSION.SDK_INT >= 29
                ? MediaStore.VOLUME_EXTERNAL_PRIMARY : "external");
    }

    /**
     * On API 29+ the path column holds a relative folder ending in "/"; older releases hold an
     * absolute file path.
     */
    private static String cleanupPathColumn() {
        return Build.VERSION.SDK_INT >= 29
                ? MediaStore.Images.Media.RELATIVE_PATH
                : MediaStore.MediaColumns.DATA;
    }

    /**
     * Both forms end with a separator, so a prefix match limits rows to the scope folder's
     * contents and never matches the folder's own name followed by other characters.
     */
    private static String cleanupRoot(String scope) {
        return Build.VERSION.SDK_INT >= 29
                ? relativePath(scope)
                : legacyDirectory(scope) + File.separator;
    }

    /**
     * The first argument is an escaped LIKE prefix and the second an exclusive upper bound on _id,
     * which gives keyset paging in descending id order.
     */
    private static String cleanupSelection() {
        return cleanupPathColumn() + " LIKE ? ESCAPE '\\' AND _id < ?";
    }

    /**
     * Backslashes are escaped first so the escapes added for % and _ are not doubled. For example
     * "a_b%" becomes "a\_b\%" and then gets a trailing % wildcard.
     */
    private static String cleanupLikePrefix(String value) {
        return value.replace("\\", "\\\\")
                .replace("%", "\\%")
                .replace("_", "\\_") + "%";
    }

    /**
     * Re-checks each row in Java with a case-sensitive prefix test after the LIKE filter, and
     * refuses any backslash. On API 29+ it delegates to the component check. On older releases the
     * file's canonical path must equal its absolute path and lie inside the canonical scope
     * folder, which rejects symlinks and dot segments that lead outside it.
     */
    private static boolean cleanupOwnsPath(String scope, String path)
            throws Exception {
        if (path == null || !path.startsWith(cleanupRoot(scope))
                || path.contains("\\")) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= 29) {
            return cleanupOwnsRelativePath(scope, path);
        }
        File file = new File(path);
        return file.getCanonicalPath().equals(file.getAbsolutePath())
                && file.getCanonicalPath().startsWith(
                        new File(legacyDirectory(scope)).getCanonicalPath()
                        + File.separator);
    }

    /**
     * Refuses a relative path with a "." or ".." component, so a value such as the scope prefix
     * followed by "../other/" is not treated as inside the scope.
     */
    private static boolean cleanupOwnsRelativePath(String scope,
                                                   String relativePath) {
        validateScope(scope);
        if (relativePath == null || !relativePath.startsWith(
                relativePath(scope)) || relativePath.contains("\\")) {
            return false;
        }
        for (String component : relativePath.split("/")) {
            if (".".equals(component) || "..".equals(component)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Bundle-style query arguments for API 30+. A value of 1 for both match keys asks MediaStore
     * to include pending and trashed rows alongside normal ones, so cleanup also sees half-written
     * or trashed items.
     */
    private static Bundle cleanupQueryArguments(String selection,
                                                String[] arguments) {
        Bundle args = new Bundle();
        args.putString(android.content.ContentResolver.QUERY_ARG_SQL_SELECTION,
                selection);
        args.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS,
                arguments);
        args.putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, "_id DESC");
        if (Build.VERSION.SDK_INT >= 30) {
            args.putInt(MediaStore.QUERY_ARG_MATCH_PENDING, 1);
            args.putInt(MediaStore.QUERY_ARG_MATCH_TRASHED, 1);
        }
        return args;
    }

    /**
     * Column 0 is always _ID and column 1 the path column; callers read getString(1) by position.
     * The delete and preview paths pass a single-item URI with no selection. API 29 includes
     * pending rows through setIncludePending, and older releases have no such option.
     */
    private static Cursor cleanupQuery(ContentResolver resolver, Uri collection,
                                       String selection,
                                       String[] arguments) {
        String[] projection = new String[] {
                MediaStore.Files.FileColumns._ID,
                cleanupPathColumn()
        };
        if (Build.VERSION.SDK_INT >= 30) {
            return resolver.query(collection, projection,
                    cleanupQueryArguments(selection, arguments), null);
        }
        Uri scoped = Build.VERSION.SDK_INT == 29
                ? MediaStore.setIncludePending(collection) : collection;
        return resolver.query(scoped, projection, selection, arguments,
                MediaStore.Files.FileColumns._ID + " DESC");
    }

    /**
     * Reports complete only with full image read permission, mounted external storage and, on API
     * 30+, a cursor whose HONORED_ARGS extra lists both match arguments. If either argument was
     * not honored, pending or trashed rows may be missing from the results.
     */
    private static boolean cleanupAccessIsComplete(Context context,
                                                   Cursor cursor)
            throws Exception {
        if (!permissionPayload(context).getBoolean("can_read_all")
                || !Environment.MEDIA_MOUNTED.equals(
                        Environment.getExternalStorageState())) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= 30) {
            String[] honored = cursor.getExtras().getStringArray(
                    "android.content.extra.HONORED_ARGS");
            if (honored == null) return false;
            List<String> values = Arrays.asList(honored);
            return values.contains(MediaStore.QUERY_ARG_MATCH_PENDING)
                    && values.contains(MediaStore.QUERY_ARG_MATCH_TRASHED);
        }
        return true;
    }

    private static JSONObject cleanupScanInternal(Context context,
                                                  JSONObject request,
                                                  AtomicBoolean cancelled)
            throws Exception {
        // Validates the same fields as scanInternal, but the cursor is stricter and a mismatched
        // row fails the whole request instead of being skipped.
        String scope = request.getString("user_scope_key");
        validateScope(scope);
        int pageSize = request.getInt("page_size");
        if (pageSize < 1 || pageSize > 200) {
            throw new IllegalArgumentException("page_size");
        }
        // A null or missing cursor starts from Long.MAX_VALUE, which takes the newest rows first.
        String rawCursor = request.isNull("cursor") ? null
                : request.getString("cursor");
        long cursor = rawCursor == null ? Long.MAX_VALUE
                : Long.parseLong(rawCursor);
        // Only a positive, canonical decimal is accepted. "007" parses to 7, but "7" differs from
        // "007", so it is rejected. A non-numeric string fails inside parseLong.
        if (cursor <= 0
                || (rawCursor != null
                && !Long.toString(cursor).equals(rawCursor))) {
            throw new IllegalArgumentException("cursor");
        }
        JSONArray ids = new JSONArray();
        String nextCursor = null;
        boolean complete;
        try (Cursor rows = cleanupQuery(context.getContentResolver(),
                cleanupCollection(), cleanupSelection(),
                new String[] { cleanupLikePrefix(cleanupRoot(scope)),
                        Long.toString(cursor) })) {
            if (rows == null) {
                throw new IllegalStateException("Cleanup query returned null");
            }
            // Completeness is judged once from the cursor's extras, before any row is read.
            complete = cleanupAccessIsComplete(context, rows);
            while (rows.moveToNext()) {
                throwIfCancelled(cancelled);
                long id = rows.getLong(0);
                // Each row must have a positive id below the previous one and a path inside the
                // scope. A provider that ignored the selection or the sort order fails the request
                // instead of returning foreign or repeated ids.
                if (id <= 0 || id >= cursor
                        || !cleanupOwnsPath(scope, rows.getString(1))) {
                    throw new IllegalStateException(
                            "Cleanup scope/order mismatch");
                }
                // One extra row is read to find out whether another page exists. With pageSize 2
                // and ids 90, 80, 70, the ids 90 and 80 are emitted; when 70 arrives the page is
                // full, so next_cursor is "80" and the next call selects _id < 80.
                if (ids.length() == pageSize) {
                    nextCursor = Long.toString(cursor);
                    break;
                }
                // Ids are emitted as URIs in the cleanup collection. cleanupDeleteInternal accepts
                // only that exact form.
                ids.put(ContentUris.withAppendedId(
                        cleanupCollection(), id).toString());
                cursor = id;
            }
        }
        return new JSONObject()
                .put("user_scope_key", scope)
                .put("platform_asset_ids", ids)
                .put("next_cursor", nextCursor == null ? JSONObject.NULL
                        : nextCursor)
                .put("access_is_complete", complete);
    }

    /**
     * A malformed, non-canonical or repeated id throws and fails the whole batch, while per-item
     * outcomes become status codes. A row found outside the scope also throws, which stops the
     * batch after any earlier deletes have already happened.
     */
    private static JSONObject cleanupDeleteInternal(Context context,
                                                    JSONObject request,
                                                    AtomicBoolean cancelled)
            throws Exception {
        String scope = request.getString("user_scope_key");
        validateScope(scope);
        JSONArray ids = request.getJSONArray("platform_asset_ids");
        if (ids.length() < 1 || ids.length() > 200) {
            throw new IllegalArgumentException("items");
        }
        HashSet<String> seen = new HashSet<>();
        JSONArray items = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            throwIfCancelled(cancelled);
            String id = ids.getString(i);
            Uri uri = Uri.parse(id);
            // parseId gives -1 when the URI has no last segment. The string comparison then
            // rejects any URI that is not exactly the cleanup collection plus a row id, such as an
            // Images collection URI.
            long row = ContentUris.parseId(uri);
            if (row <= 0 || !ContentUris.withAppendedId(cleanupCollection(), row)
                    .toString().equals(id) || !seen.add(id)) {
                throw new IllegalArgumentException("uri");
            }
            JSONObject item = new JSONObject()
                    .put("platform_asset_id", id);
            // The delete repeats the scope LIKE filter, so even on a single-item URI the provider
            // removes the row only while its path still lies in the scope.
            String selection = cleanupPathColumn() + " LIKE ? ESCAPE '\\'";
            String[] arguments = new String[] {
                    cleanupLikePrefix(cleanupRoot(scope)) };
            // Item status: 1 deleted, 3 access denied, 4 not found.
            try (Cursor rows = cleanupQuery(context.getContentResolver(), uri,
                    null, null)) {
                // Incomplete access is reported as access denied (3) rather than not found,
                // because the row may exist but be hidden.
                if (rows == null || !cleanupAccessIsComplete(context, rows)) {
                    item.put("status", 3);
                } else if (!rows.moveToFirst()) {
                    item.put("status", 4);
                } else if (!cleanupOwnsPath(scope, rows.getString(1))) {
                    throw new IllegalArgumentException("scope mismatch");
                } else {
                    int deleted;
                    if (Build.VERSION.SDK_INT >= 30) {
                        deleted = context.getContentResolver().delete(uri,
                                cleanupQueryArguments(selection, arguments));
                    } else {
                        Uri scoped = Build.VERSION.SDK_INT == 29
                                ? MediaStore.setIncludePending(uri) : uri;
                        deleted = context.getContentResolver().delete(scoped,
                                selection, arguments);
                    }
                    // Zero rows deleted means the row vanished or left the scope between the query
                    // and the delete, and counts as not found.
                    item.put("status", deleted > 0 ? 1 : 4);
                }
            } catch (SecurityException denied) {
                // The provider refused this item. The batch continues with the next id.
                item.put("status", 3);
            }
            items.put(item);
        }
        return new JSONObject()
                .put("user_scope_key", scope)
                .put("items", items);
    }

    /**
     * The lookup checks only the newest row with that name. If assetFromCursor filters that row
     * out, the result is reported as not_found even though a row exists.
     */
    public static void findByDisplayName(Activity activity, String requestId,
                                         String scope, String displayName) {
        AtomicBoolean cancelled = registerRequest(requestId);
        Context applicationContext = activity.getApplicationContext();
        executor.execute(() -> {
            try {
                throwIfCancelled(cancelled);
                validateScope(scope);
                JSONObject asset = queryByDisplayName(applicationContext, scope, displayName);
                JSONObject payload = new JSONObject();
                payload.put("status", asset == null ? "not_found" : "succeeded");
                payload.put("asset", asset == null ? JSONObject.NULL : asset);
                emitIfActive(requestId, cancelled, "find", payload);
            } catch (Throwable ignored) {
                emitErrorIfActive(requestId, cancelled, "find", "FIND_FAILED");
            } finally {
                completeRequest(requestId, cancelled);
            }
        });
    }

    /**
     * writeInternal is idempotent for the same name and digest, so repeating a request after a
     * lost callback returns the existing asset.
     */
    public static void write(Activity activity, String requestId, String requestJson) {
        AtomicBoolean cancelled = registerRequest(requestId);
        Context applicationContext = activity.getApplicationContext();
        executor.execute(() -> {
            try {
                throwIfCancelled(cancelled);
                JSONObject request = new JSONObject(requestJson);
                JSONObject asset = writeInternal(applicationContext, request);
                // A cancel that arrives while writing leaves the asset in place and only
                // suppresses the success callback.
                throwIfCancelled(cancelled);
                JSONObject payload = new JSONObject();
                payload.put("status", "succeeded");
                payload.put("asset", asset);
                emitIfActive(requestId, cancelled, "write", payload);
            } catch (Throwable failure) {
                Log.e(TAG, "write failed", failure);
                emitErrorIfActive(requestId, cancelled, "write", "WRITE_FAILED");
            } finally {
                completeRequest(requestId, cancelled);
            }
        });
    }

    /**
     * A synchronous variant for callers already on a background thread. It skips request
     * registration and the executor and returns the JSON or throws. Writes still serialize with
     * other writes and freezes through writeInternal's class lock.
     */
    public static String scanForCapture(Context context, String requestJson) throws Exception {
        requireCaptureWorker();
        return scanInternal(context.getApplicationContext(), new JSONObject(requestJson)).toString();
    }

    public static String writeForCapture(Context context, String requestJson) throws Exception {
        requireCaptureWorker();
        JSONObject payload = new JSONObject();
        payload.put("status", "succeeded");
        payload.put("asset", writeInternal(context.getApplicationContext(),
                new JSONObject(requestJson)));
        return payload.toString();
    }

    /**
     * Only the main looper is refused. Any other thread, with or without a looper, may block here.
     */
    private static void requireCaptureWorker() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException(
                    "Camera album work cannot block the Android UI thread");
        }
    }

    public static void loadThumbnail(Activity activity, String requestId, String requestJson) {
        loadImage(activity, requestId, requestJson, "thumbnail");
    }

    public static void loadPreview(Activity activity, String requestId, String requestJson) {
        loadImage(activity, requestId, requestJson, "preview");
    }

    /**
     * Copies an asset's bytes to a new uniquely named file in the requested folder. The extension
     * is .png only for the image/png MIME type and .jpg for anything else. The file is synced
     * before its dimensions are read, and the staging_path is returned.
     */
    public static void exportToStaging(Activity activity, String requestId, String requestJson) {
        AtomicBoolean cancelled = registerRequest(requestId);
        Context applicationContext = activity.getApplicationContext();
        executor.execute(() -> {
            File output = null;
            try {
                JSONObject request = new JSONObject(requestJson);
                Uri uri = Uri.parse(request.getString("platform_asset_id"));
                File directory = new File(request.getString("staging_directory"));
                if (!directory.exists() && !directory.mkdirs()) {
                    throw new IllegalStateException("Staging directory cannot be created");
                }
                String mimeType = applicationContext.getContentResolver().getType(uri);
                String extension = "image/png".equals(mimeType) ? ".png" : ".jpg";
                output = new File(directory, "album-export-" + UUID.randomUUID() + extension);
                try (InputStream input = applicationContext.getContentResolver().openInputStream(uri);
                     FileOutputStream stream = new FileOutputStream(output, false)) {
                    if (input == null) {
                        throw new IllegalStateException("Asset input unavailable");
                    }
                    // The cancel flag is checked after each 64 KiB read, so a cancel stops the
                    // copy within one chunk and the partial file is deleted below.
                    copyCancellable(input, stream, cancelled);
                    stream.flush();
                    stream.getFD().sync();
                }
                throwIfCancelled(cancelled);
                int[] size = imageDimensions(output);
                emitIfActive(requestId, cancelled, "export",
                        fileResult(output.getAbsolutePath(), mimeType, size[0], size[1]));
            } catch (Throwable ignored) {
                try {
                    emitErrorIfActive(requestId, cancelled, "export", "EXPORT_FAILED");
                } finally {
                    // The partial or undecodable output is deleted even when cancellation
                    // suppressed the error callback.
                    if (output != null && output.exists()) {
                        output.delete();
                    }
                }
            } finally {
                completeRequest(requestId, cancelled);
            }
        });
    }

    /**
     * Registration happens on the caller's thread, then the strategy is chosen by release: a batch
     * confirmation on API 30+, per-item prompts on API 29, and plain deletes before that.
     */
    public static void delete(Activity activity, String requestId, String requestJson) {
        AtomicBoolean cancelled = registerRequest(requestId);
        if (Build.VERSION.SDK_INT >= 30) {
            deleteApi30(activity, requestId, requestJson, cancelled);
        } else if (Build.VERSION.SDK_INT == 29) {
            deleteApi29(activity, requestId, requestJson, cancelled);
        } else {
            deleteLegacy(activity, requestId, requestJson, cancelled);
        }
    }

    /**
     * Sets the flag, so later checkpoints throw and emits are suppressed, and aborts any running
     * thumbnail load. An unknown ID does nothing. The entry stays until the task's finally runs,
     * so the ID is refused as a duplicate until then.
     */
    public static void cancelRequest(String requestId) {
        AtomicBoolean cancelled = activeRequests.get(requestId);
        if (cancelled != null) {
            cancelled.set(true);
        }
        CancellationSignal signal = cancellationSignals.remove(requestId);
        if (signal != null) {
            signal.cancel();
        }
    }

    public static void startObserving(Activity activity, String scope) {
        validateScope(scope);
    }

    public static void stopObserving(Activity activity) {
    }

    /**
     * Deletes what it can directly, then gathers the items refused with SecurityException into one
     * createDeleteRequest. The request stays registered while ProxyActivity shows the dialog, and
     * finishApi30Delete later completes it. If nothing needs authorization, the result is emitted
     * and completed right here.
     */
    private static void deleteApi30(Activity activity, String requestId, String requestJson,
                                    AtomicBoolean cancelled) {
        Context applicationContext = activity.getApplicationContext();
        executor.execute(() -> {
            Api30DeleteAttempt attempt = null;
            try {
                throwIfCancelled(cancelled);
                JSONObject request = new JSONObject(requestJson);
                attempt = attemptApi30Deletes(applicationContext.getContentResolver(),
                        request, cancelled);
                throwIfCancelled(cancelled);
                // Completion happens here before returning, because the finally-free structure of
                // this task would otherwise leave the ID registered.
                if (attempt.authorizationUris.isEmpty()) {
                    emitIfActive(requestId, cancelled, "delete", attempt.payload);
                    completeRequest(requestId, cancelled);
                    return;
                }
                IntentSender confirmationIntent = MediaStore.createDeleteRequest(
                        applicationContext.getContentResolver(), attempt.authorizationUris)
                        .getIntentSender();
                Intent intent = new Intent(activity, ProxyActivity.class);
                intent.putExtra(PROXY_ACTION, ACTION_DELETE_API30);
                intent.putExtra(PROXY_REQUEST_ID, requestId);
                intent.putExtra(PROXY_DELETE_RESULT_JSON, attempt.payload.toString());
                intent.putExtra(PROXY_AUTHORIZATION_INDEXES_JSON,
                        attempt.authorizationIndexes.toString());
                intent.putExtra(PROXY_INTENT_SENDER, confirmationIntent);
                // The lambda below needs an effectively final reference, and attempt is
                // reassigned-capable.
                Api30DeleteAttempt finalAttempt = attempt;
                activity.runOnUiThread(() -> {
                    // A cancel that arrived while this was queued for the UI thread ends the
                    // request silently, without showing the dialog.
                    if (cancelled.get()) {
                        completeRequest(requestId, cancelled);
                        return;
                    }
                    try {
                        activity.startActivity(intent);
                    } catch (Throwable ignored) {
                        emitApi30AuthorizationFailure(requestId, cancelled, finalAttempt,
                                "DELETE_CONFIRMATION_UNAVAILABLE");
                        completeRequest(requestId, cancelled);
                    }
                });
            } catch (InterruptedException cancellation) {
                // Cancellation ends the request with no callback. Any deletes that already
                // happened are not reported.
                completeRequest(requestId, cancelled);
            } catch (Throwable ignored) {
                // When some items were waiting for authorization, the full per-item payload is
                // still sent, with those items marked failed, so direct deletes that succeeded are
                // reported.
                if (attempt != null && !attempt.authorizationUris.isEmpty()) {
                    emitApi30AuthorizationFailure(requestId, cancelled, attempt,
                            "DELETE_REQUEST_FAILED");
                } else {
                    emitErrorIfActive(requestId, cancelled, "delete", "DELETE_REQUEST_FAILED");
                }
                completeRequest(requestId, cancelled);
            }
        });
    }

    /**
     * Builds one result item per id in input order. Each item refused with SecurityException is
     * marked 3, and its URI and index are recorded so its status can be patched after the dialog.
     * For example, ids a, b, c where only b is refused give statuses 1, 3, 1, one URI b and index
     * 1.
     */
    private static Api30DeleteAttempt attemptApi30Deletes(ContentResolver resolver,
                                                          JSONObject request,
                                                          AtomicBoolean cancelled)
            throws Exception {
        // parseDeleteUris throws on an empty list or a non-content URI, which fails the request
        // before anything is deleted.
        ArrayList<Uri> uris = parseDeleteUris(request);
        JSONArray ids = request.getJSONArray("platform_asset_ids");
        JSONArray items = new JSONArray();
        ArrayList<Uri> authorizationUris = new ArrayList<>();
        JSONArray authorizationIndexes = new JSONArray();
        for (int i = 0; i < uris.size(); i++) {
            throwIfCancelled(cancelled);
            String id = ids.getString(i);
            JSONObject item = new JSONObject();
            item.put("platform_asset_id", id);
            try {
                int rows = resolver.delete(uris.get(i), null, null);
                item.put("status", rows > 0 ? 1 : 4);
                item.put("error_code", rows > 0 ? JSONObject.NULL : "NOT_FOUND");
            } catch (SecurityException permissionDenied) {
                item.put("status", 3);
                item.put("error_code", "PERMISSION_DENIED");
                authorizationUris.add(uris.get(i));
                authorizationIndexes.put(i);
            } catch (Throwable ignored) {
                item.put("status", 5);
                item.put("error_code", "DELETE_FAILED");
            }
            items.put(item);
        }
        JSONObject payload = new JSONObject();
        payload.put("platform_request_id", request.getString("platform_request_id"));
        payload.put("items", items);
        return new Api30DeleteAttempt(payload, authorizationUris, authorizationIndexes);
    }

    /**
     * Overwrites the status and error code of the items at the recorded positions. Indexes travel
     * through intent extras as JSON, so each one is bounds-checked before use.
     */
    private static void markApi30AuthorizationResults(JSONObject payload,
                                                      JSONArray authorizationIndexes,
                                                      int status,
                                                      String errorCode)
            throws JSONException {
        JSONArray items = payload.getJSONArray("items");
        for (int index = 0; index < authorizationIndexes.length(); index++) {
            int itemIndex = authorizationIndexes.getInt(index);
            if (itemIndex < 0 || itemIndex >= items.length()) {
                throw new JSONException("Invalid authorization result index");
            }
            JSONObject item = items.getJSONObject(itemIndex);
            item.put("status", status);
            item.put("error_code", errorCode == null ? JSONObject.NULL : errorCode);
        }
    }

    /**
     * Marks every item that was waiting for authorization as failed (5) with the given code and
     * emits the whole payload. If the payload cannot be patched, a bare DELETE_RESULT_INVALID
     * error is sent instead.
     */
    private static void emitApi30AuthorizationFailure(String requestId,
                                                      AtomicBoolean cancelled,
                                                      Api30DeleteAttempt attempt,
                                                      String errorCode) {
        try {
            markApi30AuthorizationResults(attempt.payload, attempt.authorizationIndexes, 5,
                    errorCode);
            emitIfActive(requestId, cancelled, "delete", attempt.payload);
        } catch (Throwable ignored) {
            emitErrorIfActive(requestId, cancelled, "delete", "DELETE_RESULT_INVALID");
        }
    }

    /**
     * The whole API 29 delete runs in ProxyActivity on the UI thread, because each item may need
     * its own recoverable-security prompt. The activity finds the cancel flag by request ID when
     * it finishes.
     */
    private static void deleteApi29(Activity activity, String requestId, String requestJson,
                                    AtomicBoolean cancelled) {
        Intent intent = new Intent(activity, ProxyActivity.class);
        intent.putExtra(PROXY_ACTION, ACTION_DELETE_API29);
        intent.putExtra(PROXY_REQUEST_ID, requestId);
        intent.putExtra(PROXY_REQUEST_JSON, requestJson);
        activity.startActivity(intent);
    }

    private static PendingIntent recoverableAction(RecoverableSecurityException security) {
        return security.getUserAction().getActionIntent();
    }

    /**
     * Before API 29 no confirmation is available, so every id is deleted directly on the executor.
     */
    private static void deleteLegacy(Activity activity, String requestId, String requestJson,
                                     AtomicBoolean cancelled) {
        Context applicationContext = activity.getApplicationContext();
        executor.execute(() -> {
            try {
                JSONObject request = new JSONObject(requestJson);
                emitIfActive(requestId, cancelled, "delete",
                        deleteDirectly(applicationContext.getContentResolver(), request));
            } catch (Throwable ignored) {
                emitErrorIfActive(requestId, cancelled, "delete", "DELETE_FAILED");
            } finally {
                completeRequest(requestId, cancelled);
            }
        });
    }

    /**
     * Each id is parsed and deleted as given. Any failure on one item is recorded as status 5 and
     * does not stop the batch. An empty id list yields an empty items array.
     */
    private static JSONObject deleteDirectly(ContentResolver resolver, JSONObject request)
            throws JSONException {
        JSONArray ids = request.getJSONArray("platform_asset_ids");
        JSONArray items = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            String id = ids.getString(i);
            JSONObject item = new JSONObject();
            item.put("platform_asset_id", id);
            try {
                int rows = resolver.delete(Uri.parse(id), null, null);
                item.put("status", rows > 0 ? 1 : 4);
                item.put("error_code", rows > 0 ? JSONObject.NULL : "NOT_FOUND");
            } catch (Throwable ignored) {
                item.put("status", 5);
                item.put("error_code", "DELETE_FAILED");
            }
            items.put(item);
        }
        JSONObject payload = new JSONObject();
        payload.put("platform_request_id", request.getString("platform_request_id"));
        payload.put("items", items);
        return payload;
    }

    /**
     * Used only by the API 30+ path. The returned list keeps the order of platform_asset_ids,
     * which attemptApi30Deletes relies on when it pairs each URI with its id.
     */
    private static ArrayList<Uri> parseDeleteUris(JSONObject request) throws JSONException {
        JSONArray ids = request.getJSONArray("platform_asset_ids");
        if (ids.length() == 0) {
            throw new IllegalArgumentException("Empty delete request");
        }
        ArrayList<Uri> uris = new ArrayList<>(ids.length());
        for (int i = 0; i < ids.length(); i++) {
            Uri uri = Uri.parse(ids.getString(i));
            if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                throw new IllegalArgumentException("Delete requires a content URI");
            }
            uris.add(uri);
        }
        return uris;
    }

    /**
     * The permission and limited-picker flows are never registered, so nothing here or in the
     * proxy completes a request for them.
     */
    private static void launchProxy(Activity activity, String requestId, String action) {
        Intent intent = new Intent(activity, ProxyActivity.class);
        intent.putExtra(PROXY_ACTION, action);
        intent.putExtra(PROXY_REQUEST_ID, requestId);
        activity.startActivity(intent);
    }

    /**
     * Renders a JPEG into the cache under local-album-preview, inside a per-scope folder when a
     * scope key is given, named from kind and request ID. The request is reported through the
     * operation named kind.
     */
    private static void loadImage(Activity activity, String requestId, String requestJson,
                                  String kind) {
        AtomicBoolean cancelled = registerRequest(requestId);
        Context applicationContext = activity.getApplicationContext();
        executor.execute(() -> {
            File output = null;
            Bitmap bitmap = null;
            try {
                JSONObject request = new JSONObject(requestJson);
                Uri uri = Uri.parse(request.getString("platform_asset_id"));
                String scope = request.optString("user_scope_key", "");
                // A scope turns on the device gate and requires the asset's stored path to lie
                // inside that scope before any pixels are decoded.
                if (!scope.isEmpty()) {
                    requirePb01();
                    validateScope(scope);
                    try (Cursor cursor = cleanupQuery(
                            applicationContext.getContentResolver(), uri,
                            null, null)) {
                        if (cursor == null || !cursor.moveToFirst()
                                || !cleanupOwnsPath(scope, cursor.getString(1))) {
                            throw new IllegalArgumentException(
                                    "Preview scope mismatch");
                        }
                    }
                }
                int width = request.getInt("target_width");
                int height = request.getInt("target_height");
                // Targets are limited to 1 through 8192 on each side, which bounds the bitmap this
                // load can allocate.
                if (width < 1 || width > 8192 || height < 1 || height > 8192) {
                    throw new IllegalArgumentException("Invalid target size");
                }
                bitmap = loadBoundedBitmap(applicationContext, uri, width, height,
                        requestId, cancelled, "thumbnail".equals(kind));
                throwIfCancelled(cancelled);
                // The frozen check and the file write share the class lock with
                // freezeCleanupScope. A preview is therefore never written into a scope after its
                // freeze has been committed, and one written before it is removed by the clear
                // that follows the freeze.
                synchronized (PBLocalAlbumBridge.class) {
                    File directory = new File(applicationContext.getCacheDir(),
                            "local-album-preview");
                    if (!scope.isEmpty()) {
                        if (isCleanupScopeFrozen(applicationContext, scope)) {
                            throw new IOException("Preview scope is frozen");
                        }
                        directory = new File(directory, scope);
                    }
                    if (!directory.exists() && !directory.mkdirs()) {
                        throw new IOException("Preview directory cannot be created");
                    }
                    output = new File(directory, kind + "-" + requestId + ".jpg");
                    try (FileOutputStream stream = new FileOutputStream(output, false)) {
                        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream)) {
                            throw new IOException("Preview encoding failed");
                        }
                        stream.flush();
                        stream.getFD().sync();
                    }
                }
                throwIfCancelled(cancelled);
                emitIfActive(requestId, cancelled, kind,
                        fileResult(output.getAbsolutePath(), "image/jpeg",
                                bitmap.getWidth(), bitmap.getHeight()));
            } catch (Throwable ignored) {
                try {
                    emitErrorIfActive(requestId, cancelled, kind, "IMAGE_LOAD_FAILED");
                } finally {
                    if (output != null && output.exists()) {
                        output.delete();
                    }
                }
            } finally {
                // The signal is dropped and the bitmap recycled on every path; the preview file
                // has already been written to disk.
                cancellationSignals.remove(requestId);
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                completeRequest(requestId, cancelled);
            }
        });
    }

    /**
     * Thumbnails on API 29+ come from the system thumbnail loader, with a cancellation signal
     * keyed by request ID. Other loads read the bounds, then decode with a power-of-two sample
     * size. Either way the result is then shrunk, keeping its aspect ratio, to fit the target, and
     * never enlarged.
     */
    private static Bitmap loadBoundedBitmap(Context context, Uri uri, int width, int height,
                                            String requestId, AtomicBoolean cancelled,
                                            boolean allowRegionThumbnail)
            throws Exception {
        Bitmap decoded;
        if (allowRegionThumbnail && Build.VERSION.SDK_INT >= 29) {
            CancellationSignal signal = new CancellationSignal();
            cancellationSignals.put(requestId, signal);
            decoded = context.getContentResolver().loadThumbnail(uri, new Size(width, height), signal);
        } else {
            // The bounds pass decodes no pixels and only fills outWidth and outHeight. The stream
            // is opened again because the first pass consumes it.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream input = context.getContentResolver().openInputStream(uri)) {
                if (input == null) {
                    throw new IllegalStateException("Asset input unavailable");
                }
                BitmapFactory.decodeStream(input, null, bounds);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = calculateInSampleSize(
                    bounds.outWidth, bounds.outHeight, width, height);
            try (InputStream input = context.getContentResolver().openInputStream(uri)) {
                if (input == null) {
                    throw new IllegalStateException("Asset input unavailable");
                }
                decoded = BitmapFactory.decodeStream(input, null, options);
            }
        }
        throwIfCancelled(cancelled);
        if (decoded == null) {
            throw new IllegalArgumentException("Unsupported image data");
        }
        // With a decoded 1000x500 and a 300x300 target, the scale is min(0.3, 0.6) = 0.3, which
        // gives 300x150. A scale of 1 or more returns the bitmap unchanged.
        float scale = Math.min((float) width / decoded.getWidth(),
                (float) height / decoded.getHeight());
        if (scale >= 1.0f) {
            return decoded;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(
                decoded,
                Math.max(1, Math.round(decoded.getWidth() * scale)),
                Math.max(1, Math.round(decoded.getHeight() * scale)),
                true);
        // createScaledBitmap may return its input, so the source is recycled only when a new
        // bitmap was made.
        if (scaled != decoded) {
            decoded.recycle();
        }
        return scaled;
    }

    /**
     * Returns the largest power of two that still decodes at least the target size in both
     * dimensions. Unreadable bounds, reported as -1 or 0, throw.
     */
    private static int calculateInSampleSize(int sourceWidth, int sourceHeight,
                                             int requestedWidth, int requestedHeight) {
        if (sourceWidth <= 0 || sourceHeight <= 0) {
            throw new IllegalArgumentException("Invalid image bounds");
        }
        float scale = Math.min(1f, Math.min(
                (float) requestedWidth / sourceWidth,
                (float) requestedHeight / sourceHeight));
        int targetWidth = Math.max(1, Math.round(sourceWidth * scale));
        int targetHeight = Math.max(1, Math.round(sourceHeight * scale));
        int sampleSize = 1;
        // For a 4000x3000 source and a 500x500 request, the target is 500x375. Halving gives
        // 2000x1500, then 1000x750, then 500x375, all still large enough; 16 would give 250, so
        // the answer is 8.
        while (sourceWidth / (sampleSize * 2) >= targetWidth
                && sourceHeight / (sampleSize * 2) >= targetHeight) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    /**
     * Only the file header is read to get the dimensions. A file the decoder cannot recognise
     * throws, which fails the export.
     */
    private static int[] imageDimensions(File output) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(output.getAbsolutePath(), options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IllegalArgumentException("Unsupported image data");
        }
        return new int[] { options.outWidth, options.outHeight };
    }

    /**
     * A missing MIME type is reported as application/octet-stream.
     */
    private static JSONObject fileResult(String path, String mimeType, int width, int height)
            throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put("status", "succeeded");
        payload.put("staging_path", path);
        payload.put("mime_type", mimeType == null ? "application/octet-stream" : mimeType);
        payload.put("width", width);
        payload.put("height", height);
        payload.put("error_code", JSONObject.NULL);
        return payload;
    }

    /**
     * The check and insert happen in one atomic putIfAbsent, so two concurrent calls with the same
     * ID cannot both register.
     */
    private static AtomicBoolean registerRequest(String requestId) {
        if (requestId == null || requestId.trim().isEmpty()) {
            throw new IllegalArgumentException("requestId");
        }
        AtomicBoolean cancelled = new AtomicBoolean(false);
        if (activeRequests.putIfAbsent(requestId, cancelled) != null) {
            throw new IllegalStateException("Duplicate request ID");
        }
        return cancelled;
    }

    private static void completeRequest(String requestId, AtomicBoolean cancelled) {
        // The two-argument remove deletes the entry only while it still maps to this request's
        // flag.
        activeRequests.remove(requestId, cancelled);
        cancellationSignals.remove(requestId);
    }

    /**
     * Cancellation is signalled with InterruptedException, which lets deleteApi30 tell a cancel
     * apart from a real failure.
     */
    private static void throwIfCancelled(AtomicBoolean cancelled) throws InterruptedException {
        if (cancelled.get()) {
            throw new InterruptedException("Request cancelled");
        }
    }

    /**
     * A cancelled request never calls back. Each emit path checks the flag just before sending.
     */
    private static void emitIfActive(String requestId, AtomicBoolean cancelled, String operation,
                                     JSONObject payload) {
        if (!cancelled.get()) {
            emit(requestId, operation, payload);
        }
    }

    private static void emitErrorIfActive(String requestId, AtomicBoolean cancelled,
                                          String operation, String errorCode) {
        if (!cancelled.get()) {
            emitError(requestId, operation, errorCode);
        }
    }

    /**
     * READ_MEDIA_IMAGES is checked on API 33+ and READ_EXTERNAL_STORAGE below that. LIMITED is
     * possible only on 34+, when full access is missing but user-selected access is granted.
     */
    private static JSONObject permissionPayload(Context context) {
        boolean canRead;
        boolean limited = false;
        if (Build.VERSION.SDK_INT >= 33) {
            canRead = hasPermission(context, Manifest.permission.READ_MEDIA_IMAGES);
            if (!canRead && Build.VERSION.SDK_INT >= 34) {
                limited = hasPermission(context, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
            }
        } else {
            canRead = hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        // Without any access, the state is DENIED once the proxy has recorded that a prompt was
        // shown, and NOT_DETERMINED before that.
        int state = limited ? PERMISSION_LIMITED
                : canRead ? PERMISSION_AUTHORIZED
                : wasPermissionRequested(context) ? PERMISSION_DENIED : PERMISSION_NOT_DETERMINED;
        // can_add is true on API 29+ without any permission check; older releases require
        // WRITE_EXTERNAL_STORAGE.
        boolean canAdd = Build.VERSION.SDK_INT >= 29
                || hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        JSONObject payload = new JSONObject();
        try {
            payload.put("state", state);
            payload.put("can_add", canAdd);
            payload.put("can_read_all", canRead);
        } catch (JSONException ignored) {
        }
        return payload;
    }

    private static boolean hasPermission(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private static boolean wasPermissionRequested(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getBoolean(REQUESTED_PERMISSION_KEY, false);
    }

    /**
     * API 34+ asks for full and user-selected access together so the user can choose either one.
     * API 28 and below also ask for write access, which the legacy file writes need.
     */
    private static String[] requestedPhotoPermissions() {
        if (Build.VERSION.SDK_INT >= 34) {
            return new String[] {
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
            };
        }
        if (Build.VERSION.SDK_INT >= 33) {
            return new String[] { Manifest.permission.READ_MEDIA_IMAGES };
        }
        if (Build.VERSION.SDK_INT <= 28) {
            return new String[] {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
        }
        return new String[] { Manifest.permission.READ_EXTERNAL_STORAGE };
    }

    /**
     * Lists image rows in the scope folder, newest first. On API 29+ only rows directly in the
     * folder match, because RELATIVE_PATH is compared for equality. Rows that assetFromCursor
     * rejects are skipped without using a page slot, and every kept row is fully hashed.
     */
    private static JSONObject scanInternal(Context context, JSONObject request) throws Exception {
        String scope = request.getString("user_scope_key");
        validateScope(scope);
        int pageSize = request.getInt("page_size");
        if (pageSize < 1 || pageSize > 200) {
            throw new IllegalArgumentException("page_size");
        }
        // Unlike the cleanup scan, an empty string also means "start from the newest", and no
        // canonical-form check is made.
        String rawCursor = request.isNull("cursor") ? "" : request.optString("cursor", "");
        long cursor = rawCursor.isEmpty() ? Long.MAX_VALUE : Long.parseLong(rawCursor);
        String[] projection = projection();
        String selection;
        String[] selectionArgs;
        if (Build.VERSION.SDK_INT >= 29) {
            selection = MediaStore.Images.Media.RELATIVE_PATH + " = ? AND "
                    + MediaStore.Images.Media._ID + " < ?";
            selectionArgs = new String[] { relativePath(scope), Long.toString(cursor) };
        } else {
            selection = MediaStore.Images.Media.DATA + " LIKE ? AND "
                    + MediaStore.Images.Media._ID + " < ?";
            selectionArgs = new String[] {
                    legacyDirectory(scope) + File.separator + "%",
                    Long.toString(cursor)
            };
        }

        JSONArray items = new JSONArray();
        String nextCursor = null;
        try (Cursor rows = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs,
                MediaStore.Images.Media._ID + " DESC")) {
            if (rows == null) {
                throw new IllegalStateException("MediaStore query returned null");
            }
            // With pageSize 2 and ids 9, 8, 7 (rejected), 6: items 9 and 8 fill the page, row 7 is
            // skipped, and row 6 sets next_cursor to "8". The extra row is hashed before the loop
            // stops.
            while (rows.moveToNext()) {
                JSONObject item = assetFromCursor(context.getContentResolver(), rows, scope);
                if (item == null) {
                    continue;
                }
                if (items.length() == pageSize) {
                    nextCursor = Long.toString(
                            items.getJSONObject(items.length() - 1).getLong("media_store_id"));
                    break;
                }
                items.put(item);
            }
        }
        JSONObject payload = new JSONObject();
        payload.put("items", items);
        payload.put("next_cursor", nextCursor == null ? JSONObject.NULL : nextCursor);
        // Limited or missing permission makes the result incomplete, because MediaStore returns
        // only the rows the app can see.
        payload.put("access_is_complete",
                permissionPayload(context).getInt("state") == PERMISSION_AUTHORIZED);
        return payload;
    }

    /**
     * Validates the request, hashes the source to check the client digest, and returns an existing
     * asset with the same name and digest instead of writing again. Holding the class lock orders
     * this against freezeCleanupScope, so a write either finishes before a freeze or sees the
     * scope as frozen.
     */
    private static synchronized JSONObject writeInternal(Context context, JSONObject request)
            throws Exception {
        String scope = request.getString("user_scope_key");
        validateScope(scope);
        if (isCleanupScopeFrozen(context, scope)) {
            throw new IllegalStateException("Account scope has been erased");
        }
        String sourcePath = request.getString("source_path");
        String displayName = request.getString("display_name");
        String mimeType = request.getString("mime_type");
        String expectedDigest = request.getString("content_sha256");
        String createdAt = request.getString("created_at");
        validateDisplayName(displayName);
        // The digest must be 64 lowercase hex characters, the same format sha256 produces, so a
        // plain string comparison works.
        if (!expectedDigest.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("Invalid content digest");
        }

        File source = new File(sourcePath);
        if (!source.isFile() || source.length() <= 0) {
            throw new IllegalArgumentException("Source file is unavailable");
        }
        if (!expectedDigest.equals(sha256(source))) {
            throw new IllegalArgumentException("Source digest mismatch");
        }

        // The existing asset's digest is computed from its stored bytes, so a matching name with
        // different content is refused as a collision.
        JSONObject existing = queryByDisplayName(context, scope, displayName);
        if (existing != null) {
            if (expectedDigest.equals(existing.optString("content_sha256"))) {
                return existing;
            }
            throw new IllegalStateException("Display name collision");
        }
        return Build.VERSION.SDK_INT >= 29
                ? writeModern(context, scope, source, displayName, mimeType, expectedDigest, createdAt)
                : writeLegacy(context, scope, source, displayName, mimeType, expectedDigest, createdAt);
    }

    /**
     * Inserts a pending row, streams the source into it, reads it back through the provider to
     * check the digest, and only then clears IS_PENDING to publish. Any failure after the insert
     * deletes the row and rethrows the original error.
     */
    private static JSONObject writeModern(Context context, String scope, File source,
                                          String displayName, String mimeType, String digest,
                                          String createdAt) throws Exception {
        ContentResolver resolver = context.getContentResolver();
        ContentValues pending = new ContentValues();
        pending.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
        pending.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
        pending.put(MediaStore.Images.Media.RELATIVE_PATH, relativePath(scope));
        // A created_at without a valid offset throws here, before any row is inserted.
        pending.put(MediaStore.Images.Media.DATE_ADDED, parseInstant(createdAt).getEpochSecond());
        pending.put(MediaStore.Images.Media.IS_PENDING, 1);
        Uri inserted = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pending);
        if (inserted == null) {
            throw new IllegalStateException("MediaStore insert failed");
        }
        try {
            try (InputStream input = new FileInputStream(source);
                 OutputStream output = resolver.openOutputStream(inserted, "w")) {
                if (output == null) {
                    throw new IllegalStateException("MediaStore output unavailable");
                }
                copy(input, output);
                output.flush();
            }
            if (!digest.equals(sha256(resolver, inserted))) {
                throw new IllegalStateException("MediaStore readback digest mismatch");
            }
            ContentValues publish = new ContentValues();
            publish.put(MediaStore.Images.Media.IS_PENDING, 0);
            // The publish must update exactly one row; any other count rolls the asset back.
            if (resolver.update(inserted, publish, null, null) != 1) {
                throw new IllegalStateException("MediaStore publish failed");
            }
            return writtenAsset(inserted, scope, source, displayName, mimeType, digest, createdAt);
        } catch (Throwable failure) {
            rollbackInsertedAsset(resolver, inserted);
            throw failure;
        }
    }

    /**
     * Copies into a uniquely named staging file in the target folder and syncs it. After checking
     * the digest it renames the file into place only if no file already has that name, then waits
     * up to 15 seconds for the media scanner to return a URI.
     */
    private static JSONObject writeLegacy(Context context, String scope, File source,
                                          String displayName, String mimeType, String digest,
                                          String createdAt) throws Exception {
        File directory = new File(legacyDirectory(scope));
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IllegalStateException("Legacy album directory cannot be created");
        }
        File target = new File(directory, displayName);
        // The random suffix keeps concurrent or stale staging files from clashing, and staying in
        // the same folder keeps the rename on one filesystem.
        File staging = new File(directory, displayName + ".pending-" + UUID.randomUUID());
        boolean published = false;
        try {
            try (InputStream input = new FileInputStream(source);
                 FileOutputStream output = new FileOutputStream(staging, false)) {
                copy(input, output);
                output.flush();
                output.getFD().sync();
            }
            if (!digest.equals(sha256(staging))) {
                throw new IllegalStateException("Legacy write digest mismatch");
            }
            if (target.exists() || !staging.renameTo(target)) {
                throw new IllegalStateException("Legacy write publish failed");
            }
            published = true;
            // The scan callback runs on another thread. The one-element array carries the URI out,
            // and the latch's countDown and await guarantee the write is visible here.
            CountDownLatch latch = new CountDownLatch(1);
            Uri[] scanned = new Uri[1];
            MediaScannerConnection.scanFile(context,
                    new String[] { target.getAbsolutePath() },
                    new String[] { mimeType },
                    (path, uri) -> {
                        scanned[0] = uri;
                        latch.countDown();
                    });
            // A timeout or a null URI counts as failure and removes the renamed file.
            if (!latch.await(15, TimeUnit.SECONDS) || scanned[0] == null) {
                throw new IllegalStateException("MediaScanner did not publish the asset");
            }
            return writtenAsset(scanned[0], scope, target, displayName, mimeType, digest, createdAt);
        } catch (Throwable failure) {
            if (staging.exists()) {
                staging.delete();
            }
            // Only a target that this write renamed into place is removed; an existing file with
            // that name stays.
            if (published && target.exists()) {
                target.delete();
            }
            throw failure;
        }
    }

    /**
     * Dimensions and size are read from the local file passed in: the source on API 29+ and the
     * renamed target on older releases.
     */
    private static JSONObject writtenAsset(Uri uri, String scope, File file, String displayName,
                                           String mimeType, String digest, String createdAt)
            throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IllegalArgumentException("Unsupported image data");
        }
        JSONObject payload = new JSONObject();
        payload.put("platform_asset_id", uri.toString());
        payload.put("platform_root_album_id", Environment.DIRECTORY_PICTURES + "/PuddiBear");
        payload.put("platform_user_album_id", relativePath(scope));
        payload.put("display_name", displayName);
        payload.put("mime_type", mimeType);
        payload.put("width", options.outWidth);
        payload.put("height", options.outHeight);
        payload.put("size_bytes", file.length());
        payload.put("content_sha256", digest);
        // The stored time is normalized to UTC with a Z suffix, so an input at +02:00 comes back
        // two hours earlier.
        payload.put("created_at", DateTimeFormatter.ISO_INSTANT.format(parseInstant(createdAt)));
        return payload;
    }

    /**
     * An explicit offset is required; a local date-time without one throws DateTimeParseException.
     */
    private static Instant parseInstant(String value) {
        return OffsetDateTime.parse(value, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant();
    }

    /**
     * Delete failures are swallowed so they cannot replace the original failure that triggered the
     * rollback.
     */
    private static void rollbackInsertedAsset(ContentResolver resolver, Uri uri) {
        try {
            resolver.delete(uri, null, null);
        } catch (Throwable ignored) {
            // The caller rethrows the original failure.
        }
    }

    /**
     * Copies until end of stream (-1). A read of zero bytes writes nothing and the loop keeps
     * going.
     */
    private static void copy(InputStream input, OutputStream output) throws Exception {
        byte[] buffer = new byte[64 * 1024];
        int read;
        while ((read = input.read(buffer)) >= 0) {
            if (read > 0) {
                output.write(buffer, 0, read);
            }
        }
    }

    /**
     * The flag is checked after each read, before writing, so the chunk read just before a cancel
     * is never written.
     */
    private static void copyCancellable(InputStream input, OutputStream output,
                                        AtomicBoolean cancelled) throws Exception {
        byte[] buffer = new byte[64 * 1024];
        int read;
        while ((read = input.read(buffer)) >= 0) {
            throwIfCancelled(cancelled);
            if (read > 0) {
                output.write(buffer, 0, read);
            }
        }
    }

    private static String sha256(File file) throws Exception {
        try (InputStream input = new FileInputStream(file)) {
            return sha256(input);
        }
    }

    /**
     * Among rows in the scope with this exact display name, only the highest _id is used. The
     * result is null when there is no such row or when assetFromCursor filters that row out.
     */
    private static JSONObject queryByDisplayName(Context context, String scope, String displayName)
            throws Exception {
        if (displayName == null || displayName.trim().isEmpty()) {
            throw new IllegalArgumentException("displayName");
        }
        String scopeSelection;
        String scopeArgument;
        // On API 29+ the match is exact on the relative folder. On older releases an unescaped
        // LIKE prefix is used, which is safe only because validateScope allows hex characters
        // alone.
        if (Build.VERSION.SDK_INT >= 29) {
            scopeSelection = MediaStore.Images.Media.RELATIVE_PATH + " = ?";
            scopeArgument = relativePath(scope);
        } else {
            scopeSelection = MediaStore.Images.Media.DATA + " LIKE ?";
            scopeArgument = legacyDirectory(scope) + File.separator + "%";
        }
        String selection = scopeSelection + " AND " + MediaStore.Images.Media.DISPLAY_NAME
                + " = ?";
        try (Cursor rows = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection(), selection,
                new String[] { scopeArgument, displayName },
                MediaStore.Images.Media._ID + " DESC")) {
            if (rows != null && rows.moveToFirst()) {
                return assetFromCursor(context.getContentResolver(), rows, scope);
            }
        }
        return null;
    }

    /**
     * The lists differ only in the last column: RELATIVE_PATH on API 29+ and absolute DATA before
     * that. assetFromCursor looks columns up by name, so their order does not matter to it.
     */
    private static String[] projection() {
        return Build.VERSION.SDK_INT >= 29
                ? new String[] {
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DISPLAY_NAME,
                    MediaStore.Images.Media.MIME_TYPE,
                    MediaStore.Images.Media.WIDTH,
                    MediaStore.Images.Media.HEIGHT,
                    MediaStore.Images.Media.SIZE,
                    MediaStore.Images.Media.DATE_ADDED,
                    MediaStore.Images.Media.RELATIVE_PATH
                }
                : new String[] {
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DISPLAY_NAME,
                    MediaStore.Images.Media.MIME_TYPE,
                    MediaStore.Images.Media.WIDTH,
                    MediaStore.Images.Media.HEIGHT,
                    MediaStore.Images.Media.SIZE,
                    MediaStore.Images.Media.DATE_ADDED,
                    MediaStore.Images.Media.DATA
                };
    }

    /**
     * Returns null for a row with no name, no MIME type or a size that is not positive; callers
     * treat null as skip or not found. Missing dimensions are read from the stream's header, and a
     * row still without them is also dropped.
     */
    private static JSONObject assetFromCursor(ContentResolver resolver, Cursor rows, String scope)
            throws Exception {
        long id = rows.getLong(rows.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
        String displayName = rows.getString(
                rows.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME));
        String mimeType = rows.getString(
                rows.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE));
        int width = rows.getInt(rows.getColumnIndexOrThrow(MediaStore.Images.Media.WIDTH));
        int height = rows.getInt(rows.getColumnIndexOrThrow(MediaStore.Images.Media.HEIGHT));
        long size = rows.getLong(rows.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE));
        long dateAdded = rows.getLong(
                rows.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED));
        if (displayName == null || mimeType == null || size <= 0) {
            return null;
        }
        Uri assetUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
        if (width <= 0 || height <= 0) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream input = resolver.openInputStream(assetUri)) {
                if (input == null) {
                    throw new IllegalStateException("MediaStore stream unavailable");
                }
                BitmapFactory.decodeStream(input, null, options);
            }
            width = options.outWidth;
            height = options.outHeight;
            if (width <= 0 || height <= 0) {
                return null;
            }
        }
        JSONObject item = new JSONObject();
        item.put("platform_asset_id", assetUri.toString());
        item.put("media_store_id", id);
        item.put("platform_root_album_id", Environment.DIRECTORY_PICTURES + "/PuddiBear");
        item.put("platform_user_album_id", relativePath(scope));
        item.put("display_name", displayName);
        item.put("mime_type", mimeType);
        item.put("width", width);
        item.put("height", height);
        item.put("size_bytes", size);
        // The full content is read to compute the digest on every call, which is the main cost of
        // a scan.
        item.put("content_sha256", sha256(resolver, assetUri));
        // DATE_ADDED holds whole seconds, so any fraction given at write time is lost here.
        item.put("created_at", DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochSecond(dateAdded)));
        return item;
    }

    private static String sha256(ContentResolver resolver, Uri uri) throws Exception {
        try (InputStream input = resolver.openInputStream(uri)) {
            if (input == null) {
                throw new IllegalStateException("MediaStore stream unavailable");
            }
            return sha256(input);
        }
    }

    /**
     * Returns the digest as 64 lowercase hex characters, matching the format writeInternal
     * requires from clients.
     */
    private static String sha256(InputStream input) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[64 * 1024];
        int read;
        while ((read = input.read(buffer)) >= 0) {
            if (read > 0) {
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder result = new StringBuilder(64);
        for (byte value : digest.digest()) {
            // For a Byte argument, %02x prints the unsigned value, so a negative byte such as -1
            // becomes "ff" rather than a longer string.
            result.append(String.format("%02x", value));
        }
        return result.toString();
    }

    /**
     * Always ends in "/", which is the form MediaStore stores in RELATIVE_PATH and the form
     * equality and prefix checks expect.
     */
    private static String relativePath(String scope) {
        validateScope(scope);
        return "Pictures/PuddiBear/" + scope + "/";
    }

    /**
     * Returns an absolute path with no trailing separator; callers add File.separator when they
     * need a prefix or a LIKE pattern.
     */
    private static String legacyDirectory(String scope) {
        validateScope(scope);
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "PuddiBear" + File.separator + scope).getAbsolutePath();
    }

    /**
     * Exactly 64 lowercase hex characters are allowed, so a scope can never hold separators, dots
     * or LIKE wildcards. That is what lets it go into file paths and LIKE patterns without
     * escaping.
     */
    private static void validateScope(String scope) {
        if (scope == null || !scope.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("Invalid user scope");
        }
    }

    /**
     * Allows up to 240 characters with no forward or back slashes, so a name cannot pick a
     * subfolder.
     */
    private static void validateDisplayName(String displayName) {
        if (displayName == null || displayName.trim().isEmpty()
                || displayName.length() > 240
                || displayName.contains("/") || displayName.contains("\\")) {
            throw new IllegalArgumentException("Invalid display name");
        }
    }

    /**
     * Logs show at most the first 8 characters of an ID.
     */
    private static String shortId(String value) {
        if (value == null || value.isEmpty()) {
            return "none";
        }
        return value.substring(0, Math.min(8, value.length()));
    }

    private static void emitError(String requestId, String operation, String errorCode) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("status", "failed");
            payload.put("error_code", errorCode);
        } catch (JSONException ignored) {
        }
        emit(requestId, operation, payload);
    }

    /**
     * Wraps every result as {request_id, operation, payload}. If encoding fails, the callback is
     * only logged and never sent.
     */
    private static void emit(String requestId, String operation, JSONObject payload) {
        JSONObject envelope = new JSONObject();
        try {
            envelope.put("request_id", requestId);
            envelope.put("operation", operation);
            envelope.put("payload", payload == null ? JSONObject.NULL : payload);
            sendToUnity(envelope.toString());
        } catch (JSONException error) {
            Log.w(TAG, "callback encoding failed: " + error.getClass().getSimpleName());
        }
    }

    /**
     * The reflective lookup lets this class load without Unity on the classpath, and a successful
     * lookup is cached. Any failure is logged and that message is dropped. The lock makes sends
     * from the executor and the UI thread go out one at a time.
     */
    private static void sendToUnity(String message) {
        synchronized (unityLock) {
            try {
                if (unitySendMessage == null) {
                    Class<?> player = Class.forName("com.unity3d.player.UnityPlayer");
                    unitySendMessage = player.getMethod("UnitySendMessage",
                            String.class, String.class, String.class);
                }
                unitySendMessage.invoke(null, callbackObject, callbackMethod, message);
            } catch (Throwable error) {
                Log.w(TAG, "Unity callback unavailable: " + error.getClass().getSimpleName());
            }
        }
    }

    /**
     * Carries the per-item delete payload, the URIs that need user confirmation, and their
     * positions in the payload's items array.
     */
    private static final class Api30DeleteAttempt {
        final JSONObject payload;
        final ArrayList<Uri> authorizationUris;
        final JSONArray authorizationIndexes;

        Api30DeleteAttempt(JSONObject payload, ArrayList<Uri> authorizationUris,
                           JSONArray authorizationIndexes) {
            this.payload = payload;
            this.authorizationUris = authorizationUris;
            this.authorizationIndexes = authorizationIndexes;
        }
    }

    /**
     * Hosts the system prompts that need an activity result: the permission request, the API 30+
     * batch delete confirmation, and the API 29 per-item recoverable deletes. It reads its extras
     * once in onCreate, and every flow ends by calling finish().
     */
    public static final class ProxyActivity extends Activity {
        private String action;
        private String requestId;
        private String requestJson;
        private String deleteResultJson;
        private String authorizationIndexesJson;
        private JSONObject api29Request;
        private JSONArray api29Results;
        private int api29Index;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            action = getIntent().getStringExtra(PROXY_ACTION);
            requestId = getIntent().getStringExtra(PROXY_REQUEST_ID);
            requestJson = getIntent().getStringExtra(PROXY_REQUEST_JSON);
            deleteResultJson = getIntent().getStringExtra(PROXY_DELETE_RESULT_JSON);
            authorizationIndexesJson = getIntent().getStringExtra(
                    PROXY_AUTHORIZATION_INDEXES_JSON);

            // The flag is saved before the prompt so a later refusal reports DENIED rather than
            // NOT_DETERMINED. apply() writes asynchronously.
            if (ACTION_REQUEST_PERMISSION.equals(action)
                    || ACTION_LIMITED_PICKER.equals(action)) {
                getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                        .putBoolean(REQUESTED_PERMISSION_KEY, true).apply();
                requestPermissions(requestedPhotoPermissions(), PERMISSION_REQUEST_CODE);
                return;
            }
            if (ACTION_DELETE_API30.equals(action)) {
                IntentSender sender = getIntent().getParcelableExtra(PROXY_INTENT_SENDER);
                if (sender == null) {
                    // A missing IntentSender marks every item waiting for authorization as failed
                    // and ends the request.
                    finishApi30Delete(5, "DELETE_CONFIRMATION_UNAVAILABLE");
                    return;
                }
                try {
                    startIntentSenderForResult(sender, DELETE_CONFIRMATION_REQUEST_CODE,
                            null, 0, 0, 0);
                } catch (IntentSender.SendIntentException failure) {
                    finishApi30Delete(5, "DELETE_CONFIRMATION_UNAVAILABLE");
                }
                return;
            }
            if (ACTION_DELETE_API29.equals(action)) {
                try {
                    api29Request = new JSONObject(requestJson);
                    api29Results = new JSONArray();
                    api29Index = 0;
                    // Processing starts at index 0 and continues through onActivityResult whenever
                    // an item needs a prompt.
                    advanceApi29Delete(false);
                } catch (Throwable failure) {
                    finishDeleteWithError("DELETE_REQUEST_INVALID");
                }
                return;
            }
            // The missing or unknown action string is used as the operation name in the error
            // callback.
            emitError(requestId, action, "UNKNOWN_PROXY_ACTION");
            finish();
        }

        @Override
        protected void onNewIntent(Intent intent) {
            super.onNewIntent(intent);
            setIntent(intent);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                               int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            // The payload is computed fresh from the granted permissions rather than from
            // grantResults. It is sent with no cancel check, because these flows are never
            // registered.
            if (requestCode == PERMISSION_REQUEST_CODE) {
                emit(requestId, action, permissionPayload(this));
            }
            finish();
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // When the user approves, the same index is retried with afterUserConfirmation set. A
            // refusal records status 2 and moves on. A failure while resuming records 5 and
            // continues quietly, so one bad item cannot end the batch early.
            if (requestCode == DELETE_API29_REQUEST_CODE) {
                try {
                    if (resultCode == RESULT_OK) {
                        advanceApi29Delete(true);
                    } else {
                        appendApi29Result(2, "USER_CANCELLED");
                        api29Index++;
                        advanceApi29Delete(false);
                    }
                } catch (Throwable failure) {
                    appendApi29ResultQuietly(5, "DELETE_RETRY_FAILED");
                    api29Index++;
                    advanceApi29DeleteQuietly();
                }
                return;
            }
            if (requestCode == DELETE_CONFIRMATION_REQUEST_CODE) {
                // The dialog covers all items waiting for authorization together, so they all
                // become 1 when approved, or 2 with USER_CANCELLED when dismissed.
                finishApi30Delete(resultCode == RESULT_OK ? 1 : 2,
                        resultCode == RESULT_OK ? null : "USER_CANCELLED");
            }
        }

        private void finishApi30Delete(int status, String errorCode) {
            // A null flag means the request already completed or was never registered. In that
            // case nothing is emitted, but the activity still finishes.
            AtomicBoolean cancelled = activeRequests.get(requestId);
            try {
                JSONObject result = new JSONObject(deleteResultJson);
                markApi30AuthorizationResults(result, new JSONArray(authorizationIndexesJson),
                        status, errorCode);
                if (cancelled != null) {
                    emitIfActive(requestId, cancelled, "delete", result);
                }
            } catch (Throwable ignored) {
                if (cancelled != null) {
                    emitErrorIfActive(requestId, cancelled, "delete", "DELETE_RESULT_INVALID");
                }
            } finally {
                if (cancelled != null) {
                    completeRequest(requestId, cancelled);
                }
                finish();
            }
        }

        private void finishDeleteWithError(String errorCode) {
            AtomicBoolean cancelled = activeRequests.get(requestId);
            if (cancelled != null) {
                emitErrorIfActive(requestId, cancelled, "delete", errorCode);
                completeRequest(requestId, cancelled);
            }
            finish();
        }

        /**
         * Works through items recursively until one needs a prompt, then returns and waits for
         * onActivityResult. afterUserConfirmation applies only to the first item tried in a call,
         * since every recursive call passes false. The recursion goes as deep as the number of
         * items that need no prompt in a row.
         */
        private void advanceApi29Delete(boolean afterUserConfirmation) throws Exception {
            JSONArray items = api29Request.getJSONArray("platform_asset_ids");
            // When every id has a result, the collected items are emitted in input order and the
            // request is completed.
            if (api29Index >= items.length()) {
                JSONObject payload = new JSONObject();
                payload.put("platform_request_id",
                        api29Request.getString("platform_request_id"));
                payload.put("items", api29Results);
                AtomicBoolean cancelled = activeRequests.get(requestId);
                if (cancelled != null) {
                    emitIfActive(requestId, cancelled, "delete", payload);
                    completeRequest(requestId, cancelled);
                }
                finish();
                return;
            }

            Uri uri = Uri.parse(items.getString(api29Index));
            try {
                int rows = getContentResolver().delete(uri, null, null);
                appendApi29Result(rows > 0 ? 1 : 4,
                        rows > 0 ? null : "NOT_FOUND");
                api29Index++;
                advanceApi29Delete(false);
            } catch (RecoverableSecurityException security) {
                // A second refusal after the user approved is recorded as permission denied (3),
                // so the same item is not prompted again in a loop.
                if (afterUserConfirmation) {
                    appendApi29Result(3, "PERMISSION_DENIED");
                    api29Index++;
                    advanceApi29Delete(false);
                } else {
                    startIntentSenderForResult(recoverableAction(security).getIntentSender(),
                            DELETE_API29_REQUEST_CODE, null, 0, 0, 0);
                }
            } catch (Throwable ignored) {
                // Any other failure on this item is recorded as 5 and the batch moves on.
                appendApi29Result(5, "DELETE_FAILED");
                api29Index++;
                advanceApi29Delete(false);
            }
        }

        /**
         * Reads the id at the current index, so it must run before api29Index is incremented.
         */
        private void appendApi29Result(int status, String errorCode) throws JSONException {
            String id = api29Request.getJSONArray("platform_asset_ids").getString(api29Index);
            JSONObject item = new JSONObject();
            item.put("platform_asset_id", id);
            item.put("status", status);
            item.put("error_code", errorCode == null ? JSONObject.NULL : errorCode);
            api29Results.put(item);
        }

        private void appendApi29ResultQuietly(int status, String errorCode) {
            try {
                appendApi29Result(status, errorCode);
            } catch (JSONException ignored) {
            }
        }

        /**
         * If even continuing fails, the batch ends with one DELETE_RESULT_INVALID error instead of
         * the partial item list.
         */
        private void advanceApi29DeleteQuietly() {
            try {
                advanceApi29Delete(false);
            } catch (Throwable failure) {
                finishDeleteWithError("DELETE_RESULT_INVALID");
            }
        }
    }
}
