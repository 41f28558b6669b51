/*
 * Turns Activity Result launchers into suspend calls for photos, videos and images. Each suspend
 * method stores a callback wrapping its continuation in a pending field, launches the matching
 * launcher, and the launcher's result lambda invokes that callback and then clears the field.
 * Cancelling the waiting coroutine also clears the field, so a late result goes nowhere. Photos
 * and videos are written under `filesDir/media` and handed to the camera app as FileProvider
 * content Uris whose authority is built from the package name. Video recording also grants and
 * later revokes Uri access for every app that can handle its intent.
 */
package com.zenlavan.container.bridge

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import com.journeyapps.barcodescanner.ScanContract
import com.zenlavan.container.WebContainerActivity
import java.io.File
import java.io.FileOutputStream
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Launchers are registered in property initializers. So this must be constructed before the
 * activity reaches STARTED, or registerForActivityResult throws. Each pending callback serves one
 * waiting request of its kind. Only recordVideo refuses a second one.
 */
class MediaPicker(
    val activity: WebContainerActivity,
) {
    /**
     * Plain Java fields. Each is set by the suspend method of its kind and reset to null by its
     * launcher lambda or by cancellation.
     */
    @JvmField var pendingImage: ResumeContinuationCallback? = null
    @JvmField var pendingImages: ListResumeCallback? = null
    @JvmField var pendingCapture: ResumeContinuationCallback? = null
    @JvmField var pendingDocument: ResumeContinuationCallback? = null
    @JvmField var pendingFile: ResumeContinuationCallback? = null
    @JvmField var pendingVideo: ResumeContinuationCallback? = null
    @JvmField var pendingContact: ResumeContinuationCallback? = null
    @JvmField var pendingScan: ResumeContinuationCallback? = null
    /**
     * Read-only view of pendingVideo. It is non-null exactly while recordVideo is waiting for the
     * recorder.
     */
    val pendingVideoRecording: ResumeContinuationCallback? get() = pendingVideo
    private var pendingPermission: ((Boolean) -> Unit)? = null
    private var pendingPermissions: ((Map<String, Boolean>) -> Unit)? = null
    var loadingDialog: androidx.appcompat.app.AlertDialog? = null
    var toast: Toast? = null

    /**
     * Invokes the callback and then clears it. GetContent delivers a null Uri when the user backs
     * out without choosing.
     */
    private val pickImageLauncher =
        activity.registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            pendingImage?.invoke(uri)
            pendingImage = null
        }

    private val pickMultipleImagesLauncher =
        activity.registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
            val resumed = uris.orEmpty().filterNotNull()
            pendingImages?.invoke(resumed)
            pendingImages = null
        }

    private val captureImageLauncher =
        activity.registerForActivityResult(ActivityResultContracts.TakePicture()) { success ->
            pendingCapture?.invoke(success)
            pendingCapture = null
        }

    val openDocumentLauncher =
        activity.registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            pendingDocument?.invoke(uri)
            pendingDocument = null
        }

    val pickFileLauncher =
        activity.registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            pendingFile?.invoke(uri)
            pendingFile = null
        }

    /**
     * Uses StartActivityForResult rather than a video contract, so the custom capture intent with
     * its extras can be launched and the whole ActivityResult (code plus data Uri) comes back.
     */
    private val captureVideoLauncher =
        activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            pendingVideo?.invoke(result)
            pendingVideo = null
        }

    /**
     * Same invoke-then-clear pattern written on one line. PickContact yields null when nothing is
     * picked.
     */
    val contactLauncher =
        activity.registerForActivityResult(ActivityResultContracts.PickContact()) { u -> pendingContact?.invoke(u); pendingContact = null }

    val scanLauncher =
        activity.registerForActivityResult(ScanContract()) { r -> pendingScan?.invoke(r); pendingScan = null }

    private val requestPermissionLauncher =
        activity.registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            pendingPermission?.invoke(granted)
            pendingPermission = null
        }

    private val requestPermissionsLauncher =
        activity.registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
            pendingPermissions?.invoke(results)
            pendingPermissions = null
        }

    /**
     * Takes a photo into `filesDir/media` through the system camera and returns
     * its content Uri, or `null` when no photo was taken.
     */
    suspend fun capturePhoto(): Uri? {
        // mkdirs returns false when the folder already exists. The result is ignored, so repeated
        // captures reuse the same folder.
        val mediaDir = File(activity.filesDir, "media").apply { mkdirs() }
        val dest =
            File(
                mediaDir,
                "capture_" + System.currentTimeMillis() + ".jpg",
            )
        // getUriForFile throws IllegalArgumentException if no FileProvider is registered for this
        // authority or the path is not covered by its configuration.
        val outUri =
            FileProvider.getUriForFile(
                activity,
                "${activity.packageName}.aiapp.files",
                dest,
            )
        // Suspends until TakePicture reports. A false result means the camera returned without
        // saving to outUri.
        val success =
            suspendCancellableCoroutine<Boolean> { cont ->
                pendingCapture = ResumeContinuationCallback(cont, 0)
                captureImageLauncher.launch(outUri)
                // Registered after launching, so cancelling the caller drops the callback even
                // while the camera is still open.
                cont.invokeOnCancellation { pendingCapture = null }
            }
        return if (success) outUri else null
    }

    /**
     * Launches the system video recorder (`MediaStore.ACTION_VIDEO_CAPTURE`)
     * into a file under `filesDir/media`. Returns the recorded file, or `null`
     * when the recorder finishes with a non-OK result. Throws when a recording
     * is already in flight, when there is no camera app, or when the recording
     * is empty.
     *
     * @param durationLimitSeconds Hard cap handed to the recorder intent
     *   (`EXTRA_DURATION_LIMIT`).
     * @param frontCamera Asks the recorder for the front camera.
     * @param lowQuality Requests `EXTRA_VIDEO_QUALITY` 0 instead of 1.
     */
    suspend fun recordVideo(
        durationLimitSeconds: Int,
        frontCamera: Boolean,
        lowQuality: Boolean,
    ): File? {
        // Checked before any file or Uri is created, so a refused call leaves nothing behind.
        // error throws IllegalStateException.
        if (pendingVideo != null) {
            error("already recording")
        }
        val mediaDir = File(activity.filesDir, "media").apply { mkdirs() }
        val dest =
            File(
                mediaDir,
                "video_" + System.currentTimeMillis() + ".mp4",
            )
        val outUri =
            FileProvider.getUriForFile(
                activity,
                "${activity.packageName}.aiapp.files",
                dest,
            )
        val intent =
            Intent(MediaStore.ACTION_VIDEO_CAPTURE).apply {
                putExtra(MediaStore.EXTRA_OUTPUT, outUri)
                putExtra(MediaStore.EXTRA_DURATION_LIMIT, durationLimitSeconds)
                putExtra(MediaStore.EXTRA_VIDEO_QUALITY, if (lowQuality) 0 else 1)
                // Extra non-framework keys sit alongside the standard ones. Recorders that do not
                // read them simply ignore them.
                putExtra(
                    "android.intent.extras.CAMERA_FACING",
                    if (frontCamera) 1 else 0,
                )
                putExtra("android.intent.extra.USE_FRONT_CAMERA", frontCamera)
                // Setting clipData makes the grant flags below apply to outUri, since intent grant
                // flags cover the data and clipData Uris.
                clipData = ClipData.newRawUri("video", outUri)
                addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                )
            }
        // Explicitly grants read/write on outUri to every package that can handle the intent, on
        // top of the intent flags. The finally block below revokes these grants.
        val pm = activity.packageManager
        // API 33+ requires the ResolveInfoFlags overload. Older versions use the deprecated int
        // overload.
        val grants =
            if (Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.TIRAMISU
            ) {
                pm.queryIntentActivities(
                    intent,
                    PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY.toLong()),
                )
            } else {
                @Suppress("DEPRECATION")
                pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
            }
        for (ri in grants) {
            activity.grantUriPermission(
                ri.activityInfo.packageName,
                outUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
            )
        }
        val result: ActivityResult =
            try {
                // Suspends until captureVideoLauncher's lambda passes the ActivityResult to
                // pendingVideo.
                suspendCancellableCoroutine { cont ->
                    pendingVideo = ResumeContinuationCallback(cont, 1)
                    cont.invokeOnCancellation {
                        pendingVideo = null
                        dest.delete()
                    }
                    try {
                        // launch throws ActivityNotFoundException synchronously when no activity
                        // can handle the intent.
                        captureVideoLauncher.launch(intent)
                    } catch (_: ActivityNotFoundException) {
                        pendingVideo = null
                        dest.delete()
                        // Guards against resuming a continuation that was already cancelled.
                        if (cont.isActive) {
                            cont.resumeWithException(IllegalStateException("no camera app"))
                        }
                    }
                }
            } finally {
                // Runs on success, failure and cancellation, so the grants made above never
                // outlive the call.
                activity.revokeUriPermission(
                    outUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                )
            }
        // A non-OK result (for example RESULT_CANCELED when the user backs out) deletes the file
        // and returns null instead of throwing.
        val ok = result.resultCode ==
            Activity.RESULT_OK
        if (!ok) {
            dest.delete()
            return null
        }
        val resultUri =
            result.data?.data
        // Some recorders ignore EXTRA_OUTPUT and only return a content Uri.
        if (dest.length() == 0L && resultUri != null) {
            // openInputStream may return null. In that case dest stays empty and the check below
            // throws.
            activity.contentResolver.openInputStream(resultUri)?.use { input ->
                FileOutputStream(dest).use { out -> input.copyTo(out) }
            }
        }
        // Example: the recorder returns OK but writes 0 bytes and gives no data Uri. dest is then
        // deleted and "empty video" is thrown.
        return if (dest.isFile && dest.length() != 0L) {
            dest
        } else {
            dest.delete()
            error("empty video")
        }
    }

    /**
     * When maxCount is greater than 1, the multiple-content picker is used. A maxCount of 1, 0 or
     * below uses the single picker and returns at most one Uri.
     */
    suspend fun pickImages(maxCount: Int): List<Uri> =
        if (maxCount > 1) {
            suspendCancellableCoroutine { cont ->
                pendingImages = ListResumeCallback(cont, maxCount)
                pickMultipleImagesLauncher.launch("image/*")
                cont.invokeOnCancellation { pendingImages = null }
            }
        } else {
            suspendCancellableCoroutine<Uri?> { cont ->
                pendingImage = ResumeContinuationCallback(cont, 2)
                pickImageLauncher.launch("image/*")
                cont.invokeOnCancellation { pendingImage = null }
            }?.let { listOf(it) } ?: emptyList()
        }
}
