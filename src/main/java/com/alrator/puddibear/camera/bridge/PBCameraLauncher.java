/*
 * Starts the embedded CameraActivity from a Unity host Activity and reports its outcome to the
 * PBCameraBridgeReceiver Unity object. takePicture claims a process-wide busy flag, records a
 * capture session, then adds an invisible fragment that launches the camera for a result and turns
 * the returned Intent into OnCaptureResult or OnCaptureError. Both notify paths clear the session
 * and the flag, so the next capture can start only after one of them runs, a synchronous launch
 * fails, or the host Activity finishes. While a session is live, notifyCaptured hands per-photo
 * paths to its listener when the request id matches.
 */
package com.alrator.puddibear.camera.bridge;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/** Unity-facing bridge that hosts the internal Activity in an invisible Fragment. */
public final class PBCameraLauncher
{
    /**
     * The executor is single-threaded, so tasks given to it run one at a time in submission order.
     */
    public static Executor getCaptureExecutor()
    {
        return CAPTURE_EXECUTOR;
    }

    public interface CaptureListener
    {
        /**
         * Called by notifyCaptured with a photo path; its boolean answer is returned to that
         * caller unchanged.
         */
        boolean onCapture(String imagePath);
    }

    private PBCameraLauncher() {}

    private static final String TAG = "PBCameraLauncher";
    private static final String FRAGMENT_TAG = "PBCameraResultFragment";
    private static final String CALLBACK_OBJECT = "PBCameraBridgeReceiver";
    private static final String CAMERA_ACTIVITY_CLASS =
        "com.alrator.puddibear.camera.CameraActivity";
    /**
     * Ties the fragment's startActivityForResult call to onActivityResult; results carrying any
     * other request code are ignored.
     */
    private static final int REQUEST_CODE = 9071;
    /**
     * Sent as the code part of OnCaptureError; codes read from the camera's result Intent are
     * forwarded as they are.
     */
    private static final int ERROR_LAUNCH_FAILED = 1101;
    private static final int ERROR_ACTIVITY_UNAVAILABLE = 1102;
    private static final int ERROR_INVALID_RESULT = 1103;

    /**
     * Set by a successful claim in takePicture and reset by notifyResult, notifyError, a failed
     * main-thread launch, or onDestroy on a finishing Activity.
     */
    private static final AtomicBoolean BUSY = new AtomicBoolean(false);
    private static final ExecutorService CAPTURE_EXECUTOR =
        Executors.newSingleThreadExecutor();
    /**
     * Read without locking by notifyCaptured and compared by identity in takePicture, so an older
     * launch failure cannot clear a newer session.
     */
    private static volatile CaptureSession captureSession;

    private static final class CaptureSession
    {
        /**
         * Random per session; passed to the camera as an extra and checked by notifyCaptured, so
         * photo callbacks from any other request are dropped.
         */
        final String requestId = UUID.randomUUID().toString();
        final CaptureListener listener;

        CaptureSession(final CaptureListener listener)
        {
            this.listener = listener;
        }
    }

    /**
     * Requires both that the class loads and that the package manager knows the Activity
     * component; either failure logs a warning and returns false.
     */
    public static boolean isAvailable(final Activity activity)
    {
        if (activity == null)
            return false;

        try
        {
            Class.forName(CAMERA_ACTIVITY_CLASS);
            final ComponentName name =
                new ComponentName(activity, CAMERA_ACTIVITY_CLASS);
            activity.getPackageManager().getActivityInfo(name, 0);
            return true;
        }
        catch (final Exception error)
        {
            Log.w(TAG, "Embedded camera Activity is unavailable", error);
            return false;
        }
    }

    public static boolean isBusy()
    {
        return BUSY.get();
    }

    public static boolean takePicture(final Activity activity)
    {
        return takePicture(activity, null);
    }

    public static boolean takePicture(final Activity activity, final CaptureListener listener)
    {
        if (activity == null || !isAvailable(activity))
            return false;
        // A second call while a capture is in progress returns false without touching the current
        // session.
        if (!BUSY.compareAndSet(false, true))
            return false;

        final CaptureSession session = new CaptureSession(listener);
        captureSession = session;
        // On the main thread the fragment launches synchronously, so a failure can undo the claim
        // and return false; the identity check skips the reset if the session was already cleared
        // or replaced.
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            final boolean launched = launchResultFragment(activity, session);
            if (!launched && captureSession == session)
            {
                captureSession = null;
                BUSY.set(false);
            }
            return launched;
        }
        // Off the main thread the launch is posted and true is returned at once; a later failure
        // reaches Unity as ERROR_LAUNCH_FAILED instead.
        activity.runOnUiThread(() -> {
            if (!launchResultFragment(activity, session)
                && captureSession == session)
            {
                notifyError(ERROR_LAUNCH_FAILED,
                    "Camera result fragment could not start");
            }
        });
        return true;
    }

    /**
     * Passes a captured photo to the listener of the matching session.
     * Returns the listener's answer, or false when there is no such session
     * or listener, or the listener throws.
     */
    public static boolean notifyCaptured(final String requestId,
                                         final String imagePath)
    {
        // The volatile field is read once, so the checks and the listener call all use the same
        // session.
        final CaptureSession session = captureSession;
        if (session == null || !session.requestId.equals(requestId)
            || session.listener == null)
        {
            return false;
        }

        try
        {
            return session.listener.onCapture(imagePath);
        }
        catch (final Exception error)
        {
            Log.e(TAG, "Per-photo save failed", error);
            return false;
        }
    }

    private static boolean launchResultFragment(final Activity activity, final CaptureSession session)
    {
        try
        {
            final FragmentManager fragmentManager = activity.getFragmentManager();
            // An already attached result fragment means a capture is under way, so no second one
            // is added.
            if (fragmentManager.findFragmentByTag(FRAGMENT_TAG) != null)
                return false;

            final PBCameraResultFragment fragment =
                PBCameraResultFragment.create(session);
            fragmentManager.beginTransaction()
                .add(fragment, FRAGMENT_TAG)
                .commitAllowingStateLoss();
            // Runs the add immediately, so the fragment's onCreate, and with it the camera launch,
            // happens before this method returns.
            fragmentManager.executePendingTransactions();
            return true;
        }
        catch (final Exception error)
        {
            Log.e(TAG, "Failed to launch embedded camera", error);
            return false;
        }
    }

    /**
     * Headless fragment that starts CameraActivity for a result, keeps its launched flag across
     * recreation, and removes itself after handling one result.
     */
    public static final class PBCameraResultFragment extends Fragment
    {
        private static final String STATE_LAUNCHED = "launched";
        private static final String ARG_REQUEST_ID = "request_id";
        private boolean launched;
        private boolean resultHandled;

        static PBCameraResultFragment create(final CaptureSession session)
        {
            final PBCameraResultFragment fragment =
                new PBCameraResultFragment();
            final Bundle arguments = new Bundle();
            arguments.putString(ARG_REQUEST_ID, session.requestId);
            // True only when the session has a listener; launchCamera copies this flag onto the
            // camera Intent.
            arguments.putBoolean(
                "com.alrator.puddibear.camera.extra.NOTIFY_CAPTURES",
                session.listener != null);
            fragment.setArguments(arguments);
            return fragment;
        }

        @Override
        public void onCreate(final Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            // When recreated with launched saved as true, the fragment does not start the camera a
            // second time.
            launched = savedInstanceState != null && savedInstanceState.getBoolean(STATE_LAUNCHED, false);
            if (!launched)
                launchCamera();
        }

        @Override
        public void onSaveInstanceState(final Bundle outState)
        {
            outState.putBoolean(STATE_LAUNCHED, launched);
            super.onSaveInstanceState(outState);
        }

        @Override
        public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
        {
            super.onActivityResult(requestCode, resultCode, data);
            // resultHandled makes handling one-shot, so a repeated delivery or an earlier
            // finishWithError cannot notify Unity twice.
            if (requestCode != REQUEST_CODE || resultHandled)
                return;
            resultHandled = true;

            if (resultCode == Activity.RESULT_OK)
                handleSuccess(data);
            else
                handleCancellationOrError(data);
            removeSelf();
        }

        @Override
        public void onDestroy()
        {
            // Only a finishing host Activity releases the claim here, with no Unity message; a
            // destroy for recreation keeps the session for the restored fragment.
            if (!resultHandled && getActivity() != null && getActivity().isFinishing())
            {
                captureSession = null;
                BUSY.set(false);
            }
            super.onDestroy();
        }

        private void launchCamera()
        {
            final Activity activity = getActivity();
            if (activity == null)
            {
                finishWithError(ERROR_ACTIVITY_UNAVAILABLE, "Unity Activity is unavailable");
                return;
            }

            try
            {
                final Intent intent = new Intent();
                intent.setClassName(activity, CAMERA_ACTIVITY_CLASS);
                final Bundle arguments = getArguments();
                if (arguments != null)
                {
                    intent.putExtra(
                        "com.alrator.puddibear.camera.extra.REQUEST_ID",
                        arguments.getString(ARG_REQUEST_ID));
                    intent.putExtra(
                        "com.alrator.puddibear.camera.extra.NOTIFY_CAPTURES",
                        arguments.getBoolean(
                            "com.alrator.puddibear.camera.extra.NOTIFY_CAPTURES",
                            false));
                }
                // Set before starting, so a state save during the launch records it and the
                // recreated fragment does not launch again.
                launched = true;
                startActivityForResult(intent, REQUEST_CODE);
            }
            catch (final Exception error)
            {
                Log.e(TAG, "Failed to start CameraActivity", error);
                finishWithError(ERROR_LAUNCH_FAILED, safeMessage(error));
            }
        }

        private void handleSuccess(final Intent data)
        {
            final String path = data == null
                ? null
                : data.getStringExtra(
                "com.alrator.puddibear.camera.extra.IMAGE_PATH");
            final File file = path == null ? null : new File(path);
            // A missing extra, a directory or a zero-byte file all become ERROR_INVALID_RESULT;
            // only a non-empty regular file is reported, by absolute path.
            if (file == null || !file.isFile() || file.length() <= 0L)
            {
                notifyError(ERROR_INVALID_RESULT,
                    "Embedded camera output file is missing or empty");
                return;
            }

            notifyResult(file.getAbsolutePath());
        }

        private void handleCancellationOrError(final Intent data)
        {
            final int code = data == null
                ? 0
                : data.getIntExtra(
                "com.alrator.puddibear.camera.extra.ERROR_CODE",
                0);
            // No Intent or no error code counts as a cancel and is reported as OnCaptureResult
            // with an empty path.
            if (code == 0)
            {
                notifyResult("");
                return;
            }
            // data is not null here, because a null Intent yields code 0 and has already returned
            // above.
            notifyError(code, data.getStringExtra(
                "com.alrator.puddibear.camera.extra.ERROR_MESSAGE"));
        }

        private void finishWithError(final int code, final String message)
        {
            // Shares the one-shot flag with onActivityResult, so a launch failure and a result
            // report at most once between them.
            if (resultHandled)
                return;
            resultHandled = true;
            notifyError(code, message);
            removeSelf();
        }

        private void removeSelf()
        {
            final FragmentManager fragmentManager = getFragmentManager();
            // When the fragment is no longer attached the manager is null and nothing is removed.
            if (fragmentManager != null)
                fragmentManager.beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    private static void notifyResult(final String path)
    {
        // Releases the session and busy flag before messaging Unity, so a capture requested in
        // response finds the launcher free; a null path is sent as empty, the same as a cancel.
        captureSession = null;
        BUSY.set(false);
        sendUnityMessage("OnCaptureResult", path == null ? "" : path);
    }

    private static void notifyError(final int code, final String message)
    {
        captureSession = null;
        BUSY.set(false);
        // Sent as code|text, for example "1103|Embedded camera output file is missing or empty"; a
        // null message gives "1103|".
        sendUnityMessage("OnCaptureError", code + "|" + (message == null ? "" : message));
    }

    private static void sendUnityMessage(final String method, final String message)
    {
        try
        {
            // Looked up by reflection on every call; any failure, including UnityPlayer being
            // absent, is logged and the callback is dropped.
            final Class<?> unityPlayer =
                Class.forName("com.unity3d.player.UnityPlayer");
            final Method send = unityPlayer.getMethod(
                "UnitySendMessage", String.class, String.class, String.class);
            send.invoke(null, CALLBACK_OBJECT, method, message);
        }
        catch (final Exception error)
        {
            Log.e(TAG, "Cannot send callback to Unity", error);
        }
    }

    private static String safeMessage(final Exception error)
    {
        final String message = error.getMessage();
        // Falls back to the exception's class name so that the error text sent to Unity is not
        // null.
        return message == null ? error.getClass().getSimpleName() : message;
    }
}
