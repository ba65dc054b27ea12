/*
 * Runs a full-screen CameraX screen that previews at 4:3, saves JPEG captures into a cache
 * subdirectory, shows the newest one as a thumbnail, and returns the chosen file path, a cancel,
 * or an error code as the activity result. Control moves from onCreate through the permission
 * check to startCamera and bindCameraUseCases, which sets READY. A capture then goes
 * requestCapture, then the takePicture callback, then loadThumbnail on cameraExecutor, then
 * completeThumbnail on the UI thread. The state field and thumbnailLoading gate every user action.
 * resultDelivered lets only the first of the three finishing paths set a result, and
 * deleteUnusedCapture keeps any file still claimed by the capture fields or awaitingSave.
 */
package com.alrator.puddibear.camera

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import android.view.Surface
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.VisibleForTesting
import androidx.camera.core.AspectRatio
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.alrator.puddibear.camera.bridge.PBCameraLauncher
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class CameraActivity : ComponentActivity() {

    /**
     * INITIALIZING covers provider loading and lens rebinding. READY is the only state that
     * accepts capture, switch or selection. CAPTURING lasts from the shutter until
     * completeThumbnail or a failure. FINISHING and ERROR are set just before finish().
     */
    enum class CameraState {
        INITIALIZING, READY, CAPTURING, FINISHING, ERROR
    }

    /**
     * Used only in the log line written by requestCapture.
     */
    private enum class CaptureTrigger {
        BUTTON, HARDWARE_F3
    }

    private lateinit var previewView: PreviewView
    private lateinit var backButton: ImageButton
    private lateinit var switchCameraButton: ImageButton
    private lateinit var shutterButton: ImageButton
    private lateinit var thumbnailButton: View
    private lateinit var thumbnailView: ImageView
    private lateinit var progressBar: ProgressBar

    /**
     * Single-threaded, so the old-capture cleanup queued in onCreate runs before any thumbnail
     * decode queued later. It is shut down in onDestroy.
     */
    private lateinit var cameraExecutor: ExecutorService

    private var cameraProvider: ProcessCameraProvider? = null
    private var imageCapture: ImageCapture? = null
    /**
     * Saved in onSaveInstanceState and restored in onCreate, so a recreation keeps the chosen
     * lens.
     */
    private var lensFacing = CameraSelector.LENS_FACING_BACK
    /**
     * Set only by finishSuccessfully. deleteUnusedCapture never deletes this file, so the path
     * handed back to the caller survives onDestroy.
     */
    private var selectedCaptureFile: File? = null
    /**
     * The file behind the visible thumbnail. The thumbnail button returns it, and its path is
     * written to the saved state.
     */
    private var latestCaptureFile: File? = null
    @VisibleForTesting
    internal var pendingCaptureFile: File? = null
    /**
     * True while a thumbnail decode is pending. It blocks shutter, switch, cancel and selection.
     */
    private var thumbnailLoading = false
    /**
     * elapsedRealtime of the last accepted F3 press. It starts at 0, so the first press is
     * accepted once the device has been up longer than the debounce window.
     */
    private var lastF3CaptureTime = 0L

    @VisibleForTesting
    internal var state = CameraState.INITIALIZING

    /**
     * Flips to true once. The first finishing path wins, and isClosed reports true from then on.
     */
    private val resultDelivered = AtomicBoolean(false)
    @VisibleForTesting
    internal val activityDestroyed = AtomicBoolean(false)
    @VisibleForTesting
    internal val awaitingSave: ConcurrentHashMap.KeySetView<File, Boolean> = ConcurrentHashMap.newKeySet()
    
    private val permissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (isClosed()) return@registerForActivityResult
            if (granted) {
                startCamera()
            } else {
                finishWithError(ERROR_CAMERA_PERMISSION_DENIED, getString(R.string.pb_camera_permission_required))
            }
        }

    @VisibleForTesting
    internal fun getNotifyCaptures(): Boolean {
        // Defaults to false. In that mode no notify call is made and every non-empty capture
        // counts as saved.
        return intent.getBooleanExtra(EXTRA_NOTIFY_CAPTURES, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Applied before setContentView and again in onResume.
        enterImmersiveMode()
        setContentView(R.layout.pb_camera_activity)

        // Created before the cleanup task is queued on it.
        cameraExecutor = Executors.newSingleThreadExecutor()
        lensFacing = savedInstanceState?.getInt(STATE_LENS_FACING, CameraSelector.LENS_FACING_BACK)
            ?: CameraSelector.LENS_FACING_BACK
        // A restored path is kept only if it sits directly in cacheDir/pbcamera, is a regular
        // file, and is non-empty. A missing or empty file gives null, and the screen then starts
        // with no thumbnail.
        val restoredCapture = savedInstanceState
            ?.getString(STATE_CAPTURE_PATH)
            ?.let(::File)
            ?.takeIf { it.parentFile == File(cacheDir, CAPTURE_DIRECTORY) && it.isFile && it.length() > 0L }
        latestCaptureFile = restoredCapture
        // The restored file is passed in so pruning by age or count cannot delete it.
        cameraExecutor.execute { cleanOldCaptures(restoredCapture) }

        previewView = findViewById(R.id.pbCameraPreview)
        backButton = findViewById(R.id.pbCameraBackButton)
        switchCameraButton = findViewById(R.id.pbCameraSwitchButton)
        shutterButton = findViewById(R.id.pbCameraShutterButton)
        thumbnailButton = findViewById(R.id.pbCameraThumbnailButton)
        thumbnailView = findViewById(R.id.pbCameraThumbnail)
        progressBar = findViewById(R.id.pbCameraProgress)

        // FIT_CENTER preserves the full camera field of view.
        previewView.scaleType = PreviewView.ScaleType.FIT_CENTER
        previewView.implementationMode = PreviewView.ImplementationMode.COMPATIBLE

        backButton.setOnClickListener { cancelAndFinish() }
        switchCameraButton.setOnClickListener { switchCamera() }
        shutterButton.setOnClickListener { requestCapture(CaptureTrigger.BUTTON) }
        thumbnailButton.setOnClickListener {
            // Ignored when nothing has been captured yet; finishSuccessfully applies its own gate.
            latestCaptureFile?.let(::finishSuccessfully)
        }
        if (restoredCapture != null) {
            // Set before layout so updateControls at the end of onCreate already disables the
            // controls until the restored thumbnail is decoded.
            thumbnailLoading = true
            if (ViewCompat.isLaidOut(thumbnailView) && !thumbnailView.isLayoutRequested) {
                if (!isClosed()) loadThumbnail(restoredCapture)
            } else {
                // Waits for the first layout so the decode can use the real view size. The
                // listener removes itself so it fires once.
                thumbnailView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        view: View, left: Int, top: Int, right: Int, bottom: Int,
                        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
                    ) {
                        view.removeOnLayoutChangeListener(this)
                        if (!isClosed()) loadThumbnail(restoredCapture)
                    }
                })
            }
        }

        // Back always goes through cancelAndFinish, so it is swallowed while a capture or
        // thumbnail load is in progress.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                cancelAndFinish()
            }
        })

        updateControls()

        // Starts at once when permission is already granted; otherwise the launcher callback
        // continues.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            startCamera()
        } else {
            permissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }


    override fun onResume() {
        super.onResume()
        enterImmersiveMode()
    }

    override fun onDestroy() {
        activityDestroyed.set(true)
        // Releases the camera before the fields are cleaned up.
        cameraProvider?.unbindAll()
        if (::thumbnailView.isInitialized) {
            thumbnailView.setImageDrawable(null)
        }
        // A rotation destroys the Activity but must not delete the captured
        // file that the restored instance is about to reload.
        pendingCaptureFile?.let(::deleteUnusedCapture)
        // deleteUnusedCapture still keeps this file when it was selected or when a configuration
        // change is under way.
        latestCaptureFile?.let(::deleteUnusedCapture)
        if (::cameraExecutor.isInitialized) {
            // Queued decode tasks still run but return early because activityDestroyed is already
            // set.
            cameraExecutor.shutdown()
        }
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Stores null when there is no capture, and onCreate then restores nothing.
        outState.putString(STATE_CAPTURE_PATH, latestCaptureFile?.absolutePath)
        outState.putInt(STATE_LENS_FACING, lensFacing)
        super.onSaveInstanceState(outState)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_F3) {
            // Auto-repeat events from a held key are ignored. For example, with presses at 10,000
            // ms, 10,400 ms and 10,650 ms, the second is dropped (400 < 600) and the third is
            // accepted.
            if (event.repeatCount == 0) {
                val now = SystemClock.elapsedRealtime()
                // Ignore F3 presses that arrive within the debounce window.
                if (now - lastF3CaptureTime >= F3_DEBOUNCE_MS) {
                    lastF3CaptureTime = now
                    requestCapture(CaptureTrigger.HARDWARE_F3)
                }
            }
            // The F3 key is always consumed here.
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // The matching key-up is consumed too, so F3 never reaches default handling.
        return if (keyCode == KeyEvent.KEYCODE_F3) true else super.onKeyUp(keyCode, event)
    }

    private fun startCamera() {
        if (isClosed()) return

        // INITIALIZING shows the progress bar and disables the controls while the provider loads.
        state = CameraState.INITIALIZING
        updateControls()

        val providerFuture = ProcessCameraProvider.getInstance(this)
        // The listener runs on the main thread and rechecks isClosed, because the activity may end
        // while the provider is loading.
        providerFuture.addListener(
            {
                if (isClosed()) return@addListener
                try {
                    cameraProvider = providerFuture.get()
                    // Binding is posted to the preview view, so it runs in a later main-thread
                    // pass after this listener returns.
                    previewView.post {
                        bindCameraUseCases()
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Camera provider initialization failed", e)
                    finishWithError(ERROR_CAMERA_BIND_FAILED, getString(R.string.pb_camera_unavailable))
                }
            },
            ContextCompat.getMainExecutor(this)
        )
    }

    private fun bindCameraUseCases() {
        if (isClosed()) return
        // Returns silently when the provider has not been obtained.
        val provider = cameraProvider ?: return
        val selector = CameraSelector.Builder()
            .requireLensFacing(lensFacing)
            .build()

        try {
            // A lens that is absent ends the activity with ERROR_CAMERA_UNAVAILABLE instead of
            // falling back to the other lens.
            if (!provider.hasCamera(selector)) {
                finishWithError(ERROR_CAMERA_UNAVAILABLE, getString(R.string.pb_camera_unavailable))
                return
            }

            // Falls back to ROTATION_0 when the view is not attached to a display.
            val rotation = previewView.display?.rotation ?: Surface.ROTATION_0

            val preview = Preview.Builder()
                .setTargetAspectRatio(AspectRatio.RATIO_4_3)
                .setTargetRotation(rotation)
                .build()
            preview.setSurfaceProvider(previewView.surfaceProvider)

            val capture = ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                .setTargetAspectRatio(AspectRatio.RATIO_4_3)
                .setTargetRotation(rotation)
                .build()

            // Replaces any use case from an earlier binding, so requestCapture always uses the
            // current lens.
            imageCapture = capture
            // Unbinding first makes a lens switch replace the old preview and capture use cases.
            provider.unbindAll()
            provider.bindToLifecycle(this, selector, preview, capture)

            val hasBack = provider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA)
            val hasFront = provider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA)
            // The switch button appears only when both a default back and a default front camera
            // exist.
            switchCameraButton.visibility = if (hasBack && hasFront) View.VISIBLE else View.GONE

            state = CameraState.READY
            updateControls()
            Log.i(TAG, "Camera ready, lensFacing=$lensFacing")
        } catch (e: Exception) {
            Log.e(TAG, "Binding camera use cases failed", e)
            finishWithError(ERROR_CAMERA_BIND_FAILED, getString(R.string.pb_camera_unavailable))
        }
    }

    private fun switchCamera() {
        if (state != CameraState.READY || thumbnailLoading || isClosed()) return
        lensFacing = if (lensFacing == CameraSelector.LENS_FACING_BACK) {
            CameraSelector.LENS_FACING_FRONT
        } else {
            CameraSelector.LENS_FACING_BACK
        }
        // Any failure while rebinding ends the activity through finishWithError.
        state = CameraState.INITIALIZING
        updateControls()
        bindCameraUseCases()
    }

    private fun requestCapture(trigger: CaptureTrigger) {
        // Both the UI shutter and the device F3 key must pass through the same
        // readiness gate. That keeps rapid input from issuing overlapping
        // capture commands and prevents capture while the lens is changing.
        if (state != CameraState.READY || thumbnailLoading || isClosed()) return
        val capture = imageCapture ?: return
        state = CameraState.CAPTURING
        updateControls()

        // Rotation is refreshed at each shot, so captures follow the current display orientation.
        capture.targetRotation = previewView.display?.rotation ?: Surface.ROTATION_0
        val directory = File(cacheDir, CAPTURE_DIRECTORY)
        // An existing directory is reused. If creation fails, the activity ends with
        // ERROR_OUTPUT_CREATE_FAILED.
        if (!directory.exists() && !directory.mkdirs()) {
            finishWithError(
                ERROR_OUTPUT_CREATE_FAILED,
                getString(R.string.pb_camera_output_failed)
            )
            return
        }
        // The millisecond time plus a UUID keeps names unique. The pb_camera_ prefix and .jpg
        // extension match the cleanOldCaptures filter.
        val outputFile = File(directory, "pb_camera_${System.currentTimeMillis()}_${UUID.randomUUID()}.jpg")
        val options = ImageCapture.OutputFileOptions.Builder(outputFile).build()
        // Recorded before takePicture so onDestroy can remove a file left by an unfinished
        // capture.
        pendingCaptureFile = outputFile
        // Added before the capture starts, so no delete path can remove the file while its
        // callback is still running.
        if (getNotifyCaptures()) awaitingSave.add(outputFile)
        val captureLensFacing = lensFacing
        Log.i(TAG, "Capture requested, trigger=$trigger lensFacing=$captureLensFacing")

        try {
            // Callbacks run on the executor from PBCameraLauncher, not the UI thread, so all UI
            // and state work is sent through runOnUiThread.
            capture.takePicture(
                options,
                PBCameraLauncher.getCaptureExecutor(),
                object : ImageCapture.OnImageSavedCallback {
                    override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                        // A missing or zero-length output counts as a capture failure even when
                        // CameraX reports success.
                        if (!outputFile.exists() || outputFile.length() <= 0L) {
                            awaitingSave.remove(outputFile)
                            runOnUiThread { handleCaptureFailure(outputFile) }
                            return
                        }
                        // When notify mode is on, the request id and path go to
                        // PBCameraLauncher.notifyCaptured. If that returns false, the file stays
                        // in awaitingSave and is never deleted here.
                        val saved = !getNotifyCaptures() || PBCameraLauncher.notifyCaptured(
                            intent.getStringExtra(EXTRA_REQUEST_ID),
                            outputFile.absolutePath
                        )
                        if (saved) awaitingSave.remove(outputFile)
                        runOnUiThread {
                            when {
                                // When the activity has closed meanwhile, the file is deleted
                                // unless awaitingSave still holds it.
                                isClosed() -> deleteUnusedCapture(outputFile)
                                // State stays CAPTURING until completeThumbnail returns it to
                                // READY.
                                saved -> loadThumbnail(outputFile)
                                else -> {
                                    // An unconfirmed save does not end the activity. The screen
                                    // returns to READY and leaves the file on disk.
                                    if (pendingCaptureFile == outputFile) pendingCaptureFile = null
                                    state = CameraState.READY
                                    Toast.makeText(
                                        this@CameraActivity,
                                        R.string.pb_camera_output_failed,
                                        Toast.LENGTH_SHORT
                                    ).show()
                                    updateControls()
                                }
                            }
                        }
                    }

                    override fun onError(exception: ImageCaptureException) {
                        Log.e(TAG, "Image capture failed", exception)
                        awaitingSave.remove(outputFile)
                        runOnUiThread { handleCaptureFailure(outputFile) }
                    }
                }
            )
        } catch (e: Exception) {
            // A synchronous throw from takePicture is handled directly on the UI thread.
            Log.e(TAG, "Cannot start image capture", e)
            awaitingSave.remove(outputFile)
            handleCaptureFailure(outputFile)
        }
    }

    @VisibleForTesting
    internal fun handleCaptureFailure(outputFile: File) {
        // Every capture failure ends the activity, unless it has already closed.
        deleteUnusedCapture(outputFile)
        if (pendingCaptureFile == outputFile) pendingCaptureFile = null
        if (!isClosed()) finishWithError(ERROR_CAPTURE_FAILED, getString(R.string.pb_camera_capture_failed))
    }

    @VisibleForTesting
    internal fun loadThumbnail(outputFile: File) {
        if (isClosed()) return
        // Disables the controls until completeThumbnail runs.
        thumbnailLoading = true
        updateControls()
        fun load(width: Int, height: Int) {
            // Decoding runs on cameraExecutor. completeThumbnail is always posted back, even when
            // the bitmap is null.
            cameraExecutor.execute {
                if (activityDestroyed.get()) return@execute
                val bitmap = try {
                    // Exceptions and OutOfMemoryError both become a null bitmap, which
                    // completeThumbnail treats as a failed load.
                    CaptureThumbnailLoader.load(outputFile, width, height)
                } catch (error: Exception) {
                    Log.e(TAG, "Cannot load capture thumbnail", error)
                    null
                } catch (error: OutOfMemoryError) {
                    Log.e(TAG, "Insufficient memory for capture thumbnail", error)
                    null
                }
                runOnUiThread { completeThumbnail(outputFile, bitmap) }
            }
        }

        if (ViewCompat.isLaidOut(thumbnailView) && !thumbnailView.isLayoutRequested) {
            // The view is laid out, so its size can be used as the decode target.
            if (!isClosed()) load(thumbnailView.width.coerceAtLeast(1), thumbnailView.height.coerceAtLeast(1))
        } else {
            thumbnailView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    view: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    view.removeOnLayoutChangeListener(this)
                    if (!isClosed()) {
                        load(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1))
                    }
                }
            })
        }
    }

    @VisibleForTesting
    internal fun completeThumbnail(outputFile: File, bitmap: Bitmap?) {
        // When the activity has closed, the bitmap is released and the file is deleted, subject to
        // deleteUnusedCapture's rules.
        if (isClosed()) {
            bitmap?.recycle()
            deleteUnusedCapture(outputFile)
            return
        }
        if (pendingCaptureFile == outputFile) pendingCaptureFile = null
        thumbnailLoading = false
        // Only a capture moves back to READY here. A restore leaves the state set by camera
        // binding unchanged.
        if (state == CameraState.CAPTURING) state = CameraState.READY
        if (bitmap == null) {
            // If a restored capture fails to decode, it is dropped and deleted. If a new capture
            // fails while an older one is shown, the older one stays and only the new file is
            // deleted.
            if (latestCaptureFile == outputFile && thumbnailView.drawable == null) {
                latestCaptureFile = null
            }
            if (latestCaptureFile != outputFile) deleteUnusedCapture(outputFile)
            Toast.makeText(this, R.string.pb_camera_thumbnail_failed, Toast.LENGTH_SHORT).show()
            updateControls()
            return
        }

        // On success the new file replaces the previous latest capture, and the previous one is
        // deleted unless it is the same file.
        val previousCapture = latestCaptureFile
        latestCaptureFile = outputFile
        thumbnailView.setImageBitmap(bitmap)
        thumbnailButton.visibility = View.VISIBLE
        updateControls()
        if (previousCapture != outputFile) previousCapture?.let(::deleteUnusedCapture)
        Log.i(TAG, "Capture ready for selection: ${outputFile.absolutePath}")
    }

    private fun finishSuccessfully(outputFile: File) {
        if (state != CameraState.READY || thumbnailLoading || isClosed()) return
        // The file on disk is rechecked at selection time, since it was validated earlier.
        if (!outputFile.isFile || outputFile.length() <= 0L) {
            finishWithError(ERROR_CAPTURE_FAILED, getString(R.string.pb_camera_capture_failed))
            return
        }
        if (!resultDelivered.compareAndSet(false, true)) return
        // Recorded so deleteUnusedCapture keeps this file when onDestroy runs.
        selectedCaptureFile = outputFile
        state = CameraState.FINISHING
        updateControls()
        // The result carries the path and echoes the caller's request id.
        setResult(
            RESULT_OK,
            Intent()
                .putExtra(EXTRA_IMAGE_PATH, outputFile.absolutePath)
                .putExtra(EXTRA_REQUEST_ID, intent.getStringExtra(EXTRA_REQUEST_ID))
        )
        Log.i(TAG, "Capture selected: ${outputFile.absolutePath}")
        finish()
    }

    private fun cancelAndFinish() {
        // Unlike capture, cancel is allowed while INITIALIZING through system back, though the
        // on-screen back button is disabled then.
        if (state == CameraState.CAPTURING || thumbnailLoading || isClosed()) return
        if (!resultDelivered.compareAndSet(false, true)) return
        state = CameraState.FINISHING
        updateControls()
        setResult(
            RESULT_CANCELED,
            Intent().putExtra(EXTRA_REQUEST_ID, intent.getStringExtra(EXTRA_REQUEST_ID))
        )
        finish()
    }

    private fun finishWithError(code: Int, message: String) {
        // Only destruction blocks an error result here. A finishing activity that has not
        // delivered a result can still set one.
        if (activityDestroyed.get()) return
        if (!resultDelivered.compareAndSet(false, true)) return
        state = CameraState.ERROR
        updateControls()
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        setResult(
            RESULT_CANCELED,
            Intent()
                .putExtra(EXTRA_REQUEST_ID, intent.getStringExtra(EXTRA_REQUEST_ID))
                .putExtra(EXTRA_ERROR_CODE, code)
                .putExtra(EXTRA_ERROR_MESSAGE, message)
        )
        finish()
    }

    @VisibleForTesting
    internal fun updateControls() {
        // Controls are usable only in READY, with no thumbnail loading and the activity still
        // open.
        val enabled = state == CameraState.READY && !thumbnailLoading && !isClosed()
        backButton.isEnabled = enabled
        shutterButton.isEnabled = enabled
        switchCameraButton.isEnabled = enabled
        // The thumbnail button additionally needs a capture to select.
        thumbnailButton.isEnabled = enabled && latestCaptureFile != null
        val alpha = if (enabled) 1.0f else DISABLED_CONTROL_ALPHA
        backButton.alpha = alpha
        shutterButton.alpha = alpha
        switchCameraButton.alpha = alpha
        thumbnailButton.alpha = alpha
        // The progress bar shows during camera setup, a capture or a thumbnail decode, and hides
        // once the activity has closed.
        progressBar.visibility = if (isClosed()) {
            View.GONE
        } else if (state == CameraState.INITIALIZING ||
            state == CameraState.CAPTURING ||
            thumbnailLoading
        ) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    @VisibleForTesting
    internal fun isClosed(): Boolean {
        // True after destruction, once finishing begins, or once any result has been set.
        return activityDestroyed.get() || isFinishing || resultDelivered.get()
    }

    @VisibleForTesting
    internal fun deleteUnusedCapture(file: File) {
        // Files still awaiting a save confirmation are never deleted here.
        if (awaitingSave.contains(file)) return
        // During a configuration change, keep the latest capture so the
        // recreated instance can restore it.
        if (file != selectedCaptureFile &&
            !(isChangingConfigurations && file == latestCaptureFile) &&
            file.exists() &&
            !file.delete()
        ) {
            Log.w(TAG, "Failed to delete unused capture: ${file.absolutePath}")
        }
    }

    private fun cleanOldCaptures(protectedCapture: File?) {
        // listFiles returns null when the directory does not exist, and then nothing is pruned.
        val captures = File(cacheDir, CAPTURE_DIRECTORY).listFiles { file ->
            file.isFile && file.name.startsWith("pb_camera_") && file.extension == "jpg"
        } ?: return
        val expirationTime = System.currentTimeMillis() - CAPTURE_MAX_AGE_MS
        // Files are sorted newest first. Any file at index 100 or later, or older than seven days,
        // is deleted unless protected. For example, 105 recent files lose the five oldest.
        captures.sortedByDescending { it.lastModified() }.forEachIndexed { index, file ->
            if (file != protectedCapture &&
                (index >= CAPTURE_MAX_COUNT || file.lastModified() < expirationTime) &&
                !file.delete()
            ) {
                Log.w(TAG, "Failed to delete old capture: ${file.absolutePath}")
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun enterImmersiveMode() {
        // Keeps the screen on while the camera is showing.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    companion object {
        private const val TAG = "PBCamera"
        private const val CAPTURE_DIRECTORY = "pbcamera"
        /**
         * Seven days in milliseconds: 604,800,000.
         */
        private const val CAPTURE_MAX_AGE_MS = 7L * 24L * 60L * 60L * 1000L
        private const val CAPTURE_MAX_COUNT = 100
        private const val DISABLED_CONTROL_ALPHA = 0.45f
        /**
         * Minimum gap between accepted F3 presses.
         */
        private const val F3_DEBOUNCE_MS = 600L
        private const val STATE_CAPTURE_PATH = "pb_camera.latest_capture"
        private const val STATE_LENS_FACING = "pb_camera.lens_facing"

        /**
         * Extras shared with callers: the request id is echoed in every result, and the error
         * extras are set only by finishWithError.
         */
        const val EXTRA_REQUEST_ID = "com.alrator.puddibear.camera.extra.REQUEST_ID"
        const val EXTRA_IMAGE_PATH = "com.alrator.puddibear.camera.extra.IMAGE_PATH"
        const val EXTRA_NOTIFY_CAPTURES = "com.alrator.puddibear.camera.extra.NOTIFY_CAPTURES"
        const val EXTRA_ERROR_CODE = "com.alrator.puddibear.camera.extra.ERROR_CODE"
        const val EXTRA_ERROR_MESSAGE = "com.alrator.puddibear.camera.extra.ERROR_MESSAGE"

        /**
         * Returned in EXTRA_ERROR_CODE when the activity ends through finishWithError.
         */
        private const val ERROR_CAMERA_PERMISSION_DENIED = 1001
        private const val ERROR_CAMERA_UNAVAILABLE = 1002
        private const val ERROR_CAMERA_BIND_FAILED = 1003
        private const val ERROR_CAPTURE_FAILED = 1004
        private const val ERROR_OUTPUT_CREATE_FAILED = 1005
    }
}
