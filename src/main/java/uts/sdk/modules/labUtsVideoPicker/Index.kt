/*
 * Lets script code pick one video from the Android photo picker and returns a copy in the app
 * cache with its name, size, MIME type and duration. pickVideo keeps a single pending callback,
 * registers an activity-result listener once and launches the picker. handleResult takes the
 * returned URI, runs importVideo on the io dispatcher and reports back on the main dispatcher
 * through finish. Only one pick may be pending at a time, and cancels, failures and successes all
 * arrive as a PickVideoResult.
 */
package uts.sdk.modules.labUtsVideoPicker

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns

import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSNumber
import io.dcloud.uts.UTSRegExp
import io.dcloud.uts.compareTo
import io.dcloud.uts.div
import io.dcloud.uts.indexOf
import io.dcloud.uts.lastIndexOf
import io.dcloud.uts.parseFloat
import io.dcloud.uts.plus
import io.dcloud.uts.substring
import io.dcloud.uts.toLowerCase

import java.io.File
import java.io.FileOutputStream
import java.util.UUID

/**
 * Request code that tags the picker launch so the shared activity-result listener ignores other
 * results.
 */
val REQUEST_CODE = 39283
/**
 * Guards against adding a second listener on later picks; it is set only after registration
 * succeeds.
 */
var listenerRegistered = false
/**
 * Non-null while a pick is in progress; pickVideo treats it as the busy flag.
 */
var pendingCallback: ((result: PickVideoResult) -> Unit)? = null

// Delivers the result once and clears the pending callback first.
fun finish(result: PickVideoResult) {
    val callback = pendingCallback
    // Clearing before invoking lets the callback itself start a new pick without being rejected as
    // busy.
    pendingCallback = null
    callback?.invoke(result)
}

fun errorResult(message: String, detail: String): PickVideoResult {
    return PickVideoResult(error = message, detail = detail)
}

/**
 * Reads DISPLAY_NAME from the content resolver; a missing cursor, missing column, empty result or
 * null value all fall back to "video".
 */
fun displayName(context: Context, uri: Uri): String {
    val cursor = context.contentResolver.query(uri, null, null, null, null)
        ?: return "video"
    cursor.use { item ->
        val index = item.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        if (index >= 0 && item.moveToFirst()) {
            item.getString(index)?.let { return it }
        }
    }
    return "video"
}

/**
 * Uses the text after the last dot, lowercased, so "Clip.MOV" maps to video/quicktime. With no
 * dot, lastIndexOf gives -1 and the whole name is tested, so unknown names keep the resolver's
 * type.
 */
fun videoMime(name: String, provided: String): String {
    val extension = name.substring(name.lastIndexOf(".") + 1).toLowerCase()
    if (extension == "mp4") return "video/mp4"
    if (extension == "mov") return "video/quicktime"
    if (extension == "webm") return "video/webm"
    return provided
}

// Copies the picked content into the app cache and validates it as a playable video.
fun importVideo(context: Context, uri: Uri): PickedVideoFile {
    val resolver = context.contentResolver
    var name = displayName(context, uri)
    val provided = resolver.getType(uri) ?: "application/octet-stream"
    val mime = videoMime(name, provided)
    // Adds an extension only when the name has no dot, e.g. "video" with type video/mp4 becomes
    // "video.mp4".
    if (name.indexOf(".") < 0) {
        if (mime == "video/mp4") name += ".mp4"
        else if (mime == "video/quicktime") name += ".mov"
        else if (mime == "video/webm") name += ".webm"
    }
    val directory = File(context.cacheDir, "video_picker")
    if (!directory.exists() && !directory.mkdirs()) throw Exception("Video cache is unavailable.")
    val extension = name.substring(name.lastIndexOf(".") + 1).toLowerCase()
    // The cache file keeps the extension only if it is 1 to 10 lowercase letters or digits. A
    // dotless name such as "video" yields ".video", and anything longer or odd yields no suffix.
    val suffix = if (UTSRegExp("^[a-z0-9]{1,10}$", "").test(extension)) ".$extension" else ""
    // A random UUID file name keeps repeated imports of the same video from overwriting each
    // other.
    val output = File(directory, UUID.randomUUID().toString() + suffix)
    try {
        resolver.openInputStream(uri)?.use { input ->
            FileOutputStream(output).use { stream ->
                val buffer = ByteArray(8192)
                var count = input.read(buffer)
                while (count != -1) {
                    if (count > 0) stream.write(buffer, 0, count)
                    count = input.read(buffer)
                }
                stream.flush()
            }
        } ?: throw Exception("The selected video is unavailable.")
        // An empty copy is rejected before the metadata retriever is asked about it.
        if (output.length() <= 0) throw Exception("The selected video is empty.")
        val retriever = MediaMetadataRetriever()
        val duration = try {
            retriever.setDataSource(output.absolutePath)
            if (retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO) != "yes") {
                throw Exception("The selected file has no video track.")
            }
            val value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            // Duration metadata is in milliseconds, so "12500" becomes 12.5 seconds. A missing
            // value becomes 0, which the check below rejects.
            parseFloat(value ?: "0") / 1000
        } finally {
            retriever.release()
        }
        if (!UTSNumber.isFinite(duration) || duration <= 0) throw Exception("Could not read the video duration.")
        return PickedVideoFile("file://" + output.absolutePath, name, UTSNumber.from(output.length()), mime, duration)
    } catch (error: Exception) {
        output.delete()
        throw error
    }
}

fun handleResult(resultCode: Int, data: Intent?) {
    // A cancelled picker is reported as cancelled=true with no error.
    if (resultCode == Activity.RESULT_CANCELED) {
        finish(PickVideoResult(cancelled = true))
        return
    }
    var uri = data?.data
    val clip = data?.clipData
    // Falls back to the first clipData item when the intent carries no direct data URI.
    if (uri == null && clip != null && clip.itemCount > 0) uri = clip.getItemAt(0).uri
    val context = UTSAndroid.getAppContext()
    if (resultCode == Activity.RESULT_OK && uri != null && context != null) {
        // Copying and probing run off the main thread. Every outcome is posted back to the main
        // dispatcher before finish runs.
        UTSAndroid.getDispatcher("io").async({ _ ->
            try {
                val file = importVideo(context, uri)
                UTSAndroid.getDispatcher("main").async({ _ ->
                    finish(PickVideoResult(file))
                }, null)
            } catch (error: Exception) {
                val detail = error.toString()
                UTSAndroid.getDispatcher("main").async({ _ ->
                    finish(errorResult("Couldn't read this video. Download it to your device or choose another file.", detail))
                }, null)
            }
        }, null)
    } else {
        // Reached for any result code other than OK or CANCELED, a missing URI or a missing app
        // context.
        finish(errorResult("Couldn't read the selected video. Please choose the file again.", "Invalid picker result: " + resultCode))
    }
}

fun pickVideo(callback: (result: PickVideoResult) -> Unit): Unit {
    // Rejects a second call while one is pending, without touching the stored callback.
    if (pendingCallback != null) {
        callback(errorResult("Video selection is already in progress.", "Picker busy"))
        return
    }
    try {
        val activity = UTSAndroid.getUniActivity()
        if (activity == null) {
            callback(errorResult("Video selection is unavailable. Please try again.", "Android activity is unavailable"))
            return
        }
        if (!listenerRegistered) {
            // The listener only acts when a pick is pending, so late or duplicate results are
            // dropped.
            UTSAndroid.onAppActivityResult { requestCode, resultCode, data -> if (requestCode == REQUEST_CODE && pendingCallback != null) handleResult(resultCode, data) }
            listenerRegistered = true
        }
        val request = PickVisualMediaRequest.Builder().setMediaType(ActivityResultContracts.PickVisualMedia.VideoOnly).build()
        val intent = ActivityResultContracts.PickVisualMedia().createIntent(activity, request)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The callback is stored before launching so handleResult can find it. The catch block
        // clears it again if the launch throws.
        pendingCallback = callback
        activity.startActivityForResult(intent, REQUEST_CODE)
    } catch (error: Exception) {
        pendingCallback = null
        callback(errorResult("Couldn't open your videos. Please try again.", error.toString()))
    }
}

fun prepareVideo(_path: String, callback: (result: PickVideoResult) -> Unit): Unit {
    // On this platform the call always returns an error and ignores the path.
    callback(PickVideoResult(error = "Video preparation is only available on iOS."))
}

fun pickVideoByJs(callback: UTSCallback): Unit {
    // The adapter function is cached on the UTSCallback, so repeated calls reuse the same
    // function.
    val fnJS = callback.fnJS ?: run {
        callback.fnJS = fun(result: PickVideoResult) { callback.invoke(result) }
        callback.fnJS
    }
    pickVideo(fnJS as (result: PickVideoResult) -> Unit)
}

fun prepareVideoByJs(_path: String, callback: UTSCallback): Unit {
    val fnJS = callback.fnJS ?: run {
        callback.fnJS = fun(result: PickVideoResult) { callback.invoke(result) }
        callback.fnJS
    }
    prepareVideo(_path, fnJS as (result: PickVideoResult) -> Unit)
}
