/*
 * Runs the camera capture job from end to end under Robolectric. PBCameraLauncher.takePicture is
 * called on a Unity activity, CameraActivity is built from the intent it started, and the screen's
 * result is handed back by hand, after which the outcome appears as a message in
 * UnityPlayer.MESSAGES. The helpers play the host's part: open starts the screen, deliverResult
 * returns its result, and await idles the main looper in a real-time loop until background capture
 * work shows up in the views. The tests check the files under the cache's pbcamera folder, the
 * Unity messages, the F3 debounce, error codes 1001 and 1004, the optional listener, lens
 * switching and the cleanup of old captures.
 */
package com.alrator.puddibear.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.alrator.puddibear.camera.bridge.PBCameraLauncher;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CameraJobTest {
    /**
     * The camera controller and the started intent are kept in fields so that tearDown can finish
     * a job that a failing test left open.
     */
    private UnityPlayerActivity unity;
    private ShadowActivity.IntentForResult started;
    private ActivityController<CameraActivity> camera;

    @Before
    public void setUp() {
        UnityPlayer.MESSAGES.clear();
        unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // F3 is debounced against the clock, which a device has long been running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @After
    public void tearDown() {
        // If a job is left running, its result is delivered; otherwise the launcher stays busy,
        // and a later takePicture is refused, as oneCaptureAtATimeAndAvailableFromTheManifest
        // shows.
        if (PBCameraLauncher.isBusy()) {
            if (camera != null && started != null) deliverResult();
        }
    }

    /**
     * Capture work finishes off the main looper, so this loop idles the looper, sleeps 5 ms
     * between checks and gives up after 10 seconds of wall-clock time.
     */
    private static void await(BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException error) {
                throw new AssertionError(error);
            }
        }
    }

    /** Unity calls takePicture; the host starts the camera screen that the fragment asked for. */
    private CameraActivity open(PBCameraLauncher.CaptureListener listener, boolean granted) {
        // Without this grant, the screen asks for the camera permission instead, as the 1001 test
        // relies on.
        if (granted) shadowOf(unity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // A null listener selects the one-argument overload, so both entry points are covered.
        assertTrue(listener == null ? PBCameraLauncher.takePicture(unity) : PBCameraLauncher.takePicture(unity, listener));
        started = shadowOf(unity).getNextStartedActivityForResult();
        assertEquals(CameraActivity.class.getName(), started.intent.getComponent().getClassName());
        // The screen is built from the started intent itself, so extras such as the request id
        // reach it.
        camera = Robolectric.buildActivity(CameraActivity.class, started.intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return camera.get();
    }

    /** The host hands the camera screen's result back to the fragment that started it. */
    private void deliverResult() {
        final ShadowActivity shadow = shadowOf(camera.get());
        // The result is matched to the fragment through the intent it started, and the looper is
        // idled so the message to Unity is sent.
        shadowOf(unity).receiveResult(started.intent, shadow.getResultCode(), shadow.getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // Cleared so that tearDown does not deliver the same result twice.
        started = null;
    }

    private View view(int id) {
        return camera.get().findViewById(id);
    }

    private static File[] captures(Activity activity) {
        final File[] files = new File(activity.getCacheDir(), "pbcamera").listFiles();
        // listFiles gives null when the folder is missing or is a plain file, as in the 1004 test,
        // so an empty array is returned instead.
        return files == null ? new File[0] : files;
    }

    private String[] lastMessage() {
        return UnityPlayer.MESSAGES.get(UnityPlayer.MESSAGES.size() - 1);
    }

    private void shoot() {
        final ImageView thumbnail = (ImageView) view(R.id.pbCameraThumbnail);
        // A shot counts as finished only once the thumbnail shows a new drawable and the shutter
        // is enabled again.
        final Object before = thumbnail.getDrawable();
        view(R.id.pbCameraShutterButton).performClick();
        await(() -> thumbnail.getDrawable() != null && thumbnail.getDrawable() != before
                && view(R.id.pbCameraShutterButton).isEnabled());
    }

    @Test
    public void shutterThenThumbnailReturnsThePickedPhotoToUnity() {
        final CameraActivity activity = open(null, true);
        assertTrue(PBCameraLauncher.isBusy());
        assertTrue(view(R.id.pbCameraShutterButton).isEnabled());
        assertTrue(view(R.id.pbCameraPreview) instanceof androidx.camera.view.PreviewView);

        shoot();
        final File first = captures(activity)[0];
        shoot();
        // A new shot deletes the capture it replaces, leaving one file in the folder.
        assertFalse("the replaced capture is deleted", first.exists());
        assertEquals(1, captures(activity).length);
        final File second = captures(activity)[0];
        final Bitmap shown = ((android.graphics.drawable.BitmapDrawable)
                ((ImageView) view(R.id.pbCameraThumbnail)).getDrawable()).getBitmap();
        // The thumbnail is scaled down to fit its view.
        assertTrue(shown.getWidth() <= view(R.id.pbCameraThumbnail).getWidth());

        // Tapping the thumbnail picks the shown capture and ends the screen with RESULT_OK.
        view(R.id.pbCameraThumbnailButton).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        deliverResult();
        // Unity receives the picked file's absolute path through OnCaptureResult, and the file is
        // kept.
        assertArrayEquals(new String[] {"PBCameraBridgeReceiver", "OnCaptureResult", second.getAbsolutePath()},
                lastMessage());
        assertTrue(second.isFile());
        assertFalse(PBCameraLauncher.isBusy());
    }

    @Test
    public void f3CapturesOncePerDebounceWindow() {
        final CameraActivity activity = open(null, true);
        final KeyEvent f3 = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F3);
        // True means the key was consumed.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_F3, f3));
        await(() -> ((ImageView) view(R.id.pbCameraThumbnail)).getDrawable() != null
                && view(R.id.pbCameraShutterButton).isEnabled());
        final File first = captures(activity)[0];

        // Within 600 ms of the last capture the key is consumed but takes nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_F3, f3));
        assertTrue(view(R.id.pbCameraShutterButton).isEnabled());
        assertTrue(first.exists());

        // 400 + 300 = 700 ms is past the window, so this press captures again and the new file
        // replaces the first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        activity.onKeyDown(KeyEvent.KEYCODE_F3, f3);
        await(() -> !first.exists() && view(R.id.pbCameraShutterButton).isEnabled());
        assertEquals(1, captures(activity).length);
    }

    @Test
    public void backBeforePickingGivesAnEmptyPathAndDeletesTheCapture() {
        final CameraActivity activity = open(null, true);
        shoot();
        final File capture = captures(activity)[0];
        // Back before picking cancels the screen; the controller is destroyed before the result is
        // delivered.
        view(R.id.pbCameraBackButton).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        camera.destroy();
        deliverResult();
        // A cancel reaches Unity as an empty path, and the unpicked capture is deleted.
        assertArrayEquals(new String[] {"PBCameraBridgeReceiver", "OnCaptureResult", ""}, lastMessage());
        assertFalse(capture.exists());
        assertFalse(PBCameraLauncher.isBusy());
    }

    @Test
    public void deniedCameraPermissionEndsWithError1001() {
        final CameraActivity activity = open(null, false);
        // Without the grant, the screen asks for the camera permission alone.
        final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, request.requestedPermissions);
        // The host answers the system prompt.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
        deliverResult();
        // A denial ends the job with OnCaptureError and a payload of the code, a bar and the
        // localized text.
        assertArrayEquals(new String[] {"PBCameraBridgeReceiver", "OnCaptureError",
                "1001|" + activity.getString(R.string.pb_camera_permission_required)}, lastMessage());
    }

    @Test
    public void aCaptureThatCannotBeWrittenEndsWithError1004() throws Exception {
        // The capture folder's place is taken by a file, so the JPEG cannot be written.
        final File blocker = new File(unity.getCacheDir(), "pbcamera");
        assertTrue(blocker.createNewFile());
        final CameraActivity activity = open(null, true);
        // Writing fails, so the screen finishes by itself; await waits for that instead of for a
        // thumbnail.
        view(R.id.pbCameraShutterButton).performClick();
        await(activity::isFinishing);
        deliverResult();
        assertArrayEquals(new String[] {"PBCameraBridgeReceiver", "OnCaptureError",
                "1004|" + activity.getString(R.string.pb_camera_capture_failed)}, lastMessage());
    }

    @Test
    public void theListenerGetsEachPhotoAndARefusedPhotoStaysOnDiskUnshown() {
        final List<String> saved = new ArrayList<>();
        // Held in an array so the listener lambda sees changes made later in the test.
        final boolean[] accept = {true};
        final CameraActivity activity = open(path -> {
            saved.add(path);
            return accept[0];
        }, true);
        shoot();
        assertEquals(1, saved.size());

        // From here on the listener refuses each photo.
        accept[0] = false;
        final Object shown = ((ImageView) view(R.id.pbCameraThumbnail)).getDrawable();
        view(R.id.pbCameraShutterButton).performClick();
        await(() -> saved.size() == 2 && view(R.id.pbCameraShutterButton).isEnabled());
        // The refused photo is still written to disk, but the thumbnail keeps the earlier
        // drawable, and the earlier, accepted file is not deleted.
        assertTrue(new File(saved.get(1)).isFile());
        assertEquals(shown, ((ImageView) view(R.id.pbCameraThumbnail)).getDrawable());
        assertTrue(new File(saved.get(0)).isFile());
    }

    @Test
    public void switchFlipsBetweenTheBackAndTheFrontLens() {
        open(null, true);
        // The switch button is visible when the screen opens.
        assertEquals(View.VISIBLE, view(R.id.pbCameraSwitchButton).getVisibility());
        view(R.id.pbCameraSwitchButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(view(R.id.pbCameraShutterButton).isEnabled());
        final Bundle state = new Bundle();
        camera.saveInstanceState(state);
        // After one switch the saved lens_facing is 0; a second switch below saves 1, so each tap
        // flips between the two values.
        assertEquals(0, state.getInt("pb_camera.lens_facing", -1));
        view(R.id.pbCameraSwitchButton).performClick();
        camera.saveInstanceState(state);
        assertEquals(1, state.getInt("pb_camera.lens_facing", -1));
    }

    @Test
    public void oneCaptureAtATimeAndAvailableFromTheManifest() {
        // Reported available before any job is started.
        assertTrue(PBCameraLauncher.isAvailable(unity));
        open(null, true);
        // While a job is running, takePicture returns false and starts no activity.
        assertFalse(PBCameraLauncher.takePicture(unity));
        assertNull(shadowOf(unity).getNextStartedActivityForResult());
        assertTrue(PBCameraLauncher.isBusy());
    }

    @Test
    public void notifyCapturedOnlyReachesTheListenerOfTheRunningRequest() {
        final List<String> saved = new ArrayList<>();
        open(path -> saved.add(path), true);
        // The request id travels as an intent extra, and notifyCaptured forwards a path only when
        // the id matches the running request.
        final String requestId = started.intent.getStringExtra(CameraActivity.EXTRA_REQUEST_ID);
        assertFalse(PBCameraLauncher.notifyCaptured("another-request", "/x.jpg"));
        assertTrue(PBCameraLauncher.notifyCaptured(requestId, "/y.jpg"));
        assertEquals(List.of("/y.jpg"), saved);
    }

    @Test
    public void oldCapturesAreCleanedWhenTheScreenOpens() throws Exception {
        final File directory = new File(unity.getCacheDir(), "pbcamera");
        assertTrue(directory.mkdirs());
        final long now = System.currentTimeMillis();
        final File stale = new File(directory, "pb_camera_stale.jpg");
        assertTrue(stale.createNewFile());
        // The stale file is made eight days old, well before the recent batch.
        assertTrue(stale.setLastModified(now - 8L * 24 * 60 * 60 * 1000));
        // Creates 101 recent captures one second apart, with pb_camera_0 the oldest.
        for (int i = 0; i < 101; i++) {
            final File file = new File(directory, "pb_camera_" + i + ".jpg");
            assertTrue(file.createNewFile());
            assertTrue(file.setLastModified(now - 100_000 + i * 1000L));
        }
        final File other = new File(directory, "keep.png");
        assertTrue(other.createNewFile());
        open(null, true);
        // Opening the screen removes the eight-day-old file and the oldest of the 101 recent ones,
        // keeps pb_camera_1 and leaves a file whose name does not match the capture pattern.
        await(() -> !new File(directory, "pb_camera_0.jpg").exists());
        assertFalse(stale.exists());
        assertTrue(new File(directory, "pb_camera_1.jpg").exists());
        assertTrue(other.exists());
    }

    @Test
    public void thumbnailFitsTheViewAndFollowsTheExifOrientation() throws Exception {
        final File file = new File(unity.getCacheDir(), "photo.jpg");
        final Bitmap frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A 640x480 frame loaded into a 64x64 box comes out 64x48, so the 4:3 ratio is kept.
        final Bitmap landscape = CaptureThumbnailLoader.INSTANCE.load(file, 64, 64);
        assertNotNull(landscape);
        assertEquals(64, landscape.getWidth());
        assertEquals(48, landscape.getHeight());

        final ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // With EXIF rotate-90 the loaded bitmap is turned upright, so the sides swap to 48x64.
        final Bitmap upright = CaptureThumbnailLoader.INSTANCE.load(file, 64, 64);
        assertEquals(48, upright.getWidth());
        assertEquals(64, upright.getHeight());
    }
}
