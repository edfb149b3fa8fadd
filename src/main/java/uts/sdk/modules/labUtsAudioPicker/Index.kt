/*
 * Lets a UTS app pick one audio document through the system picker, or check a recording file, and
 * reports a PickAudioResult holding a file, a cancelled flag or an error. pickAudio stores a
 * single pending callback, registers the activity-result listener once and starts
 * ACTION_OPEN_DOCUMENT. handleResult then has importAudio copy the chosen URI into the external
 * cache on the "io" dispatcher, and finish delivers the result on "main" and clears the pending
 * slot. prepareRecording reads the recording's duration. Raw AAC, or a recording over the limit,
 * goes through RecordingBounds to make a bounded m4a or wav copy, which is read again before it is
 * returned.
 */
package uts.sdk.modules.labUtsAudioPicker

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSNumber
import io.dcloud.uts.UTSRegExp
import io.dcloud.uts.compareTo
import io.dcloud.uts.div
import io.dcloud.uts.lastIndexOf
import io.dcloud.uts.parseFloat
import io.dcloud.uts.plus
import io.dcloud.uts.substring
import io.dcloud.uts.toLowerCase
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

/**
 * The activity-result listener checks this code so that it handles only this module's picker
 * launch.
 */
val REQUEST_CODE = 39282
/**
 * Set after the first registration so that repeated picks add no further app-wide listeners.
 */
var listenerRegistered = false
/**
 * A non-null value means a picker launch is waiting for its result, so at most one pick runs at a
 * time.
 */
var pendingCallback: ((PickAudioResult) -> Unit)? = null
fun errorResult(message: String): PickAudioResult = PickAudioResult(error = message)
/**
 * The slot is cleared before the callback runs, so the callback may start a new pick and a late
 * duplicate result finds nothing to call.
 */
fun finish(result: PickAudioResult) {
  val callback = pendingCallback
  pendingCallback = null
  if (callback != null) {
    callback(result)
  }
}
/**
 * Returns "audio" when the query gives no cursor, no display-name column or no row, or when the
 * name is null. Any cursor obtained is closed.
 */
fun displayName(context: Context, uri: Uri): String {
  val cursor = context.getContentResolver().query(uri, null, null, null, null)
  if (cursor == null) {
    return "audio"
  }
  try {
    val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
    if (index >= 0 && cursor.moveToFirst()) {
      return cursor.getString(index) ?: "audio"
    }
  } finally {
    cursor.close()
  }
  return "audio"
}
/**
 * Matches the extension case-insensitively, so "Song.MP3" gives "mp3" and then "audio/mpeg". A
 * name with no dot uses the whole name as the extension, which usually falls through to
 * `provided`.
 */
fun audioMime(name: String, provided: String): String {
  val ext = name.substring(name.lastIndexOf(".") + 1).toLowerCase()
  if (ext == "mp3") {
    return "audio/mpeg"
  }
  if (ext == "wav") {
    return "audio/wav"
  }
  if (ext == "m4a") {
    return "audio/mp4"
  }
  if (ext == "flac") {
    return "audio/flac"
  }
  if (ext == "ogg") {
    return "audio/ogg"
  }
  if (ext == "webm") {
    return "audio/webm"
  }
  if (ext == "aac") {
    return "audio/aac"
  }
  return provided
}
/**
 * Throws when external cache storage is missing or the subfolder cannot be created.
 */
fun audioCacheDir(context: Context): File {
  val root = context.getExternalCacheDir()
  if (root == null) {
    throw Exception("Audio cache is unavailable.")
  }
  val directory = File(root, "audio_picker")
  if (!directory.exists() && !directory.mkdirs()) {
    throw Exception("Audio cache is unavailable.")
  }
  return directory
}
fun importAudio(context: Context, uri: Uri): PickedAudioFile {
  val resolver = context.getContentResolver()
  val name = displayName(context, uri)
  val mimeType = audioMime(name, resolver.getType(uri) ?: "application/octet-stream")
  val directory = audioCacheDir(context)
  val extension = name.substring(name.lastIndexOf(".") + 1).toLowerCase()
  // Keeps only extensions of 1 to 10 lowercase letters or digits. "track.mp3" gives ".mp3", and
  // "x.b c" gives no suffix. The fallback name "audio" has no dot, so it becomes the suffix
  // ".audio".
  val suffix = if (UTSRegExp("^[a-z0-9]{1,10}$", "").test(extension)) "." + extension else ""
  // A random UUID name keeps picks that share a display name from overwriting each other.
  val output = File(directory, UUID.randomUUID().toString() + suffix)
  try {
    val input = resolver.openInputStream(uri) ?: throw Exception("The selected audio is unavailable.")
    input.use { source ->
      FileOutputStream(output).use { destination ->
        val buffer = ByteArray(8192)
        var count = source.read(buffer)
        while (count != -1) {
          // A zero-byte read is skipped instead of being treated as end of stream.
          if (count > 0) {
            destination.write(buffer, 0, count)
          }
          count = source.read(buffer)
        }
        destination.flush()
      }
    }
    // An empty copy is rejected before any metadata is parsed.
    if (output.length() <= 0) {
      throw Exception("The selected audio is empty.")
    }
    val retriever = MediaMetadataRetriever()
    // Converts milliseconds to seconds, so "2500" gives 2.5. Missing metadata becomes "0", which
    // the check below rejects.
    val duration = try {
      retriever.setDataSource(output.absolutePath)
      parseFloat(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) ?: "0") / 1000
    } finally {
      retriever.release()
    }
    if (!UTSNumber.isFinite(duration) || duration <= 0) {
      throw Exception("Could not read the audio duration.")
    }
    val path = "file://" + output.absolutePath
    return PickedAudioFile(path = path, name = name, size = UTSNumber.from(output.length()), mimeType = mimeType, duration = duration)
  } catch (e: Exception) {
    // Removes the partial or invalid copy and rethrows, so handleResult reports the error.
    output.delete()
    throw e
  }
}
fun handleResult(resultCode: Int, data: Intent?) {
  // RESULT_CANCELED is reported as a cancellation, not as an error.
  if (resultCode == Activity.RESULT_CANCELED) {
    finish(PickAudioResult(cancelled = true))
    return
  }
  var uri = data?.getData()
  val clip = data?.getClipData()
  // Some pickers return the choice only in clip data, so the first clip item is used.
  if (uri == null && clip != null && clip.itemCount > 0) {
    uri = clip.getItemAt(0).uri
  }
  val context = UTSAndroid.getAppContext()
  if (resultCode == Activity.RESULT_OK && uri != null && context != null) {
    // Copying and metadata parsing run on "io". finish is always posted back to "main", so
    // pendingCallback is cleared on one thread.
    UTSAndroid.getDispatcher("io").async({ _ ->
      try {
        val selectedFile = importAudio(context, uri)
        UTSAndroid.getDispatcher("main").async({ _ ->
          finish(PickAudioResult(file = selectedFile))
        }, null)
      } catch (e: Exception) {
        UTSAndroid.getDispatcher("main").async({ _ ->
          finish(errorResult("Couldn't read this audio. Download it to your device or choose another file."))
        }, null)
      }
    }, null)
    return
  }
  // Any other result code, a missing URI or a missing app context ends the pick with an error.
  finish(errorResult("Couldn't read the selected audio. Please choose the file again."))
}
fun pickAudio(callback: (PickAudioResult) -> Unit) {
  // A second pick made while one is pending fails at once and leaves the first pick untouched.
  if (pendingCallback != null) {
    callback(errorResult("Audio selection is already in progress."))
    return
  }
  try {
    val activity = UTSAndroid.getUniActivity()
    if (activity == null) {
      callback(errorResult("Audio selection is unavailable. Please try again."))
      return
    }
    if (!listenerRegistered) {
      // Results for other request codes, or results that arrive after finish has run, are ignored.
      UTSAndroid.onAppActivityResult(fun(requestCode, resultCode, data) {
        if (requestCode == REQUEST_CODE && pendingCallback != null) {
          handleResult(resultCode, data)
        }
      })
      listenerRegistered = true
    }
    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
    intent.addCategory(Intent.CATEGORY_OPENABLE)
    intent.setType("audio/*")
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // Stored before the launch so that the result can find it. The catch clears it if the launch
    // throws.
    pendingCallback = callback
    activity.startActivityForResult(intent, REQUEST_CODE)
  } catch (e: Exception) {
    pendingCallback = null
    callback(errorResult("Couldn't open your audio files. Please try again."))
  }
}
/**
 * Throws for an empty file or an unreadable or zero duration. The MIME type comes from the file
 * name, with octet-stream as the fallback.
 */
fun recordingInfo(file: File): PickedAudioFile {
  val retriever = MediaMetadataRetriever()
  val duration = try {
    retriever.setDataSource(file.absolutePath)
    parseFloat(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) ?: "0") / 1000
  } finally {
    retriever.release()
  }
  if (file.length() <= 0 || !UTSNumber.isFinite(duration) || duration <= 0) {
    throw Exception("Could not read the recording.")
  }
  return PickedAudioFile(path = "file://" + file.absolutePath, name = file.name, size = UTSNumber.from(file.length()), mimeType = audioMime(file.name, "application/octet-stream"), duration = duration)
}
/**
 * Always calls back once on "main". A maxDuration of zero or less means no limit.
 */
fun prepareRecording(path: String, maxDuration: Number, callback: (PickAudioResult) -> Unit) {
  UTSAndroid.getDispatcher("io").async({ _ ->
    var output: File? = null
    val result = try {
      val context = UTSAndroid.getAppContext() ?: throw Exception("Audio cache is unavailable.")
      val source = File(if (path.startsWith("file://")) Uri.parse(path).path ?: "" else path)
      // Raw AAC recordings are remuxed into an m4a container, others are trimmed as WAV.
      val needsMux = source.name.toLowerCase().endsWith(".aac")
      val info = if (needsMux) null else recordingInfo(source)
      // A 12-second wav with maxDuration 10 goes to trimming. With maxDuration 0 it is returned as
      // it is.
      if (info != null && (maxDuration <= 0 || info.duration <= maxDuration)) {
        PickAudioResult(file = info)
      } else {
        val directory = audioCacheDir(context)
        val outputExtension = if (needsMux) "m4a" else "wav"
        // Kept in `output` so the catch can delete it.
        output = File(directory, "recording-" + UUID.randomUUID().toString() + "." + outputExtension)
        if (needsMux) {
          RecordingBounds.muxAac(source, output, maxDuration)
        } else {
          RecordingBounds.trimWav(source, output, maxDuration)
        }
        val prepared = recordingInfo(output)
        // The trimmed or muxed copy is measured again and rejected if it is still over the limit.
        if (maxDuration > 0 && prepared.duration > maxDuration) {
          throw Exception("The recording exceeds the duration limit.")
        }
        PickAudioResult(file = prepared)
      }
    } catch (e: Exception) {
      // Any failure, including an unreadable source, becomes one generic error, and the partial
      // output is removed.
      output?.delete()
      errorResult("Couldn't prepare the recording. Please try again.")
    }
    UTSAndroid.getDispatcher("main").async({ _ ->
      callback(result)
    }, null)
  }, null)
}
/**
 * The wrapper lambda is stored in fnJS and reused for later calls with the same UTSCallback.
 */
fun pickAudioByJs(callback: UTSCallback) {
  if (callback.fnJS == null) {
    callback.fnJS = fun(result: PickAudioResult) {
      callback.invoke(result)
    }
  }
  @Suppress("UNCHECKED_CAST")
  return pickAudio(callback.fnJS as (PickAudioResult) -> Unit)
}
/**
 * Uses the same fnJS caching as pickAudioByJs, then forwards to prepareRecording.
 */
fun prepareRecordingByJs(path: String, maxDuration: Number, callback: UTSCallback) {
  if (callback.fnJS == null) {
    callback.fnJS = fun(result: PickAudioResult) {
      callback.invoke(result)
    }
  }
  @Suppress("UNCHECKED_CAST")
  return prepareRecording(path, maxDuration, callback.fnJS as (PickAudioResult) -> Unit)
}
