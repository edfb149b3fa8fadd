/*
 * Opens the system image picker, copies the chosen images into the app cache and reports them
 * through a single callback. pickImages stores the callback and the clamped count in module-level
 * state, registers an activity-result listener once, and starts the picker. The listener sends
 * matching results to handlePickerResult, which extracts the URIs, copies them on the "io"
 * dispatcher and calls finish on the "main" dispatcher. finish clears the shared state before
 * invoking the callback. While a pick is pending, further calls get BUSY_CODE.
 */
package uts.sdk.modules.labUtsPhotoPicker

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts

import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSNumber
import io.dcloud.uts._uA
import io.dcloud.uts.compareTo
import io.dcloud.uts.numberEquals
import io.dcloud.uts.resolveUTSKeyIterator
import io.dcloud.uts.toLowerCase

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.UUID

/**
 * Non-null while a pick is pending; it serves as the busy flag and also gates which activity
 * results get handled.
 */
var pendingCallback: ((PickImagesResult) -> Unit)? = null
/**
 * Count saved at launch and read back by handlePickerResult to pick the parsing contract and cap
 * how many images are copied.
 */
var pendingMaxCount: Int = 1
val REQUEST_CODE: Int = 39281
val CANCEL_CODE: Int = -2
val BUSY_CODE: Int = -3
/**
 * Stops registerActivityResultListener from adding a second listener on later picks.
 */
var activityResultListenerRegistered = false

/**
 * The state is reset before the callback runs, so the callback can start a new pick without
 * hitting the busy check.
 */
fun finish(result: PickImagesResult) {
  val callback = pendingCallback
  pendingCallback = null
  pendingMaxCount = 1
  callback?.invoke(result)
}

/**
 * Types are lowercased before matching, so "IMAGE/PNG" gives "png"; any unlisted type becomes
 * "jpg".
 */
fun extensionForMime(mimeType: String): String = when (mimeType.toLowerCase()) {
  "image/png" -> "png"
  "image/webp" -> "webp"
  "image/gif" -> "gif"
  "image/heic", "image/heif" -> "heic"
  else -> "jpg"
}

fun getPickerCacheDir(context: Context): File {
  // Uses internal cache when externalCacheDir is null.
  val base = context.externalCacheDir ?: context.cacheDir
  val dir = File(base, "photo_picker")
  if (!dir.exists()) {
    dir.mkdirs()
  }
  return dir
}

fun copyStream(input: InputStream, dest: File) {
  val output = FileOutputStream(dest)
  try {
    val buffer = ByteArray(8192)
    var read: Int = input.read(buffer)
    // read returns -1 at end of stream; the loop ends on any count that is not positive.
    while (read > 0) {
      output.write(buffer, 0, read)
      read = input.read(buffer)
    }
    output.flush()
  } finally {
    // The output is closed even if a write fails; the caller owns and closes the input stream.
    output.close()
  }
}

fun copyUriToCache(context: Context, uri: Uri): PickedImageFile {
  val resolver = context.contentResolver
  // A URI with no reported type is treated as JPEG, producing a ".jpg" file.
  val mimeType = resolver.getType(uri) ?: "image/jpeg"
  // A random UUID name keeps copies from different picks from overwriting each other.
  val dest = File(getPickerCacheDir(context), UUID.randomUUID().toString() + "." + extensionForMime(mimeType))
  val input = resolver.openInputStream(uri) ?: throw Exception("Unable to read the selected photo.")
  try {
    copyStream(input, dest)
  } finally {
    input.close()
  }
  return PickedImageFile(
    path = "file://" + dest.absolutePath,
    size = UTSNumber.from(dest.length()),
    mimeType = mimeType
  )
}

fun collectUrisFromIntent(data: Intent): UTSArray<Uri> {
  val urisOutput = UTSArray<Uri>()
  val clip: ClipData? = data.clipData
  if (clip != null) {
    // Multi-select results carry their URIs in ClipData; items without a uri are skipped.
    for (index in 0 until clip.itemCount) {
      clip.getItemAt(index)?.uri?.let { uri -> urisOutput.push(uri) }
    }
    return urisOutput
  }

  // Without ClipData, a single-select result keeps its URI in data.
  data.data?.let { uri -> urisOutput.push(uri) }
  return urisOutput
}

fun collectUris(resultCode: Int, data: Intent?, maxCount: Int): UTSArray<Uri> {
  // A cancelled or empty result returns an empty array, which handlePickerResult reports as a user
  // cancellation.
  if (resultCode != Activity.RESULT_OK || data == null) {
    return UTSArray<Uri>()
  }

  try {
    // The threshold matches createPickerIntent, so the result is parsed with the same contract
    // that built the intent.
    if (maxCount <= 1) {
      val uri = ActivityResultContracts.PickVisualMedia().parseResult(resultCode, data)
      if (uri != null) {
        return _uA(uri)
      }
    } else {
      val uris = ActivityResultContracts.PickMultipleVisualMedia(maxCount).parseResult(resultCode, data)
      val urisOutput = UTSArray<Uri>()
      uris?.forEach { uri ->
        if (uri != null) {
          urisOutput.push(uri)
        }
      }
      // An empty parsed list falls through to reading the intent directly, the same path as a
      // parsing exception.
      if (urisOutput.length > 0) {
        return urisOutput
      }
    }
  } catch (_: Exception) {
    // fall back to reading the intent data directly
  }

  return collectUrisFromIntent(data)
}

fun copyUris(context: Context, uris: UTSArray<Uri>, maxCount: Int): PickImagesResult {
  val files = UTSArray<PickedImageFile>()
  var index = 0
  // The picker may return more URIs than requested: with 5 URIs and maxCount 3, only the first 3
  // are copied.
  val limit = Math.min(maxCount, uris.length).toInt()
  while (index < limit) {
    files.push(copyUriToCache(context, uris[index]))
    index++
  }

  val paths = UTSArray<String>()
  // Paths are gathered in the same order as files, so tempFilePaths[i] matches tempFiles[i].
  for (file in resolveUTSKeyIterator(files)) {
    paths.push(file.path)
  }

  return PickImagesResult(tempFilePaths = paths, tempFiles = files)
}

fun handlePickerResult(resultCode: Int, data: Intent?) {
  val context = UTSAndroid.getAppContext()
  // Read before any finish call, because finish resets it to 1.
  val maxCount = pendingMaxCount

  if (context == null) {
    finish(PickImagesResult(error = "Android context is unavailable.", code = -1))
    return
  }

  val uris: UTSArray<Uri> = collectUris(resultCode, data, maxCount)
  if (numberEquals(uris.length, 0)) {
    finish(PickImagesResult(
      error = "User cancelled.",
      code = CANCEL_CODE
    ))
    return
  }

  // Copying runs off the main thread. A failed copy drops the whole batch and reports code -1.
  // Either way, finish runs on main.
  UTSAndroid.getDispatcher("io").async {
    try {
      val result = copyUris(context, uris, maxCount)
      UTSAndroid.getDispatcher("main").async {
        finish(result)
      }
    } catch (error: Exception) {
      UTSAndroid.getDispatcher("main").async {
        finish(PickImagesResult(
          error = error.message ?: "Unable to copy the selected photos.",
          code = -1
        ))
      }
    }
  }
}

fun registerActivityResultListener() {
  if (activityResultListenerRegistered) {
    return
  }

  activityResultListenerRegistered = true
  UTSAndroid.onAppActivityResult { requestCode, resultCode, data ->
    if (requestCode == REQUEST_CODE && pendingCallback != null) {
      handlePickerResult(resultCode, data)
    }
  }
}

fun createPickerIntent(activity: Activity, maxCount: Int): Intent {
  val request = PickVisualMediaRequest.Builder()
    .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly)
    .build()

  if (maxCount <= 1) {
    return ActivityResultContracts.PickVisualMedia().createIntent(activity, request)
  }

  return ActivityResultContracts.PickMultipleVisualMedia(maxCount).createIntent(activity, request)
}

fun pickImages(count: Number, callback: (PickImagesResult) -> Unit) {
  if (pendingCallback != null) {
    callback(PickImagesResult(
      error = "Photo picker is already in progress.",
      code = BUSY_CODE
    ))
    return
  }

  // Fractions are floored and the minimum is 1: count 2.7 gives 2, while 0 or a negative count
  // gives 1.
  val maxCount = Math.max(1, Math.floor(count)).toInt()

  try {
    val activity = UTSAndroid.getUniActivity()
    if (activity == null) {
      callback(PickImagesResult(error = "Android activity is unavailable.", code = -1))
      return
    }

    // Registered before launch so that the result of this first pick has a listener.
    registerActivityResultListener()
    val pickerIntent = createPickerIntent(activity, maxCount)
    pendingCallback = callback
    pendingMaxCount = maxCount
    activity.startActivityForResult(pickerIntent, REQUEST_CODE)
  } catch (error: Exception) {
    // Clears the state so a failed launch does not leave the picker stuck in the busy state.
    pendingCallback = null
    pendingMaxCount = 1
    callback(PickImagesResult(
      error = error.message ?: "Unable to open the photo picker.",
      code = -1
    ))
  }
}

// _saveDir is ignored; picked files are copied into the app cache directory.
fun pickImagesInto(count: Number, _saveDir: String, callback: (PickImagesResult) -> Unit) {
  pickImages(count, callback)
}

/**
 * The JvmName keeps this UTSCallback overload separate from the Kotlin-lambda overload on the JVM.
 */
@JvmName("pickImagesByJs")
fun pickImages(count: Number, callback: UTSCallback) {
  // Reuses the function from getFnJS if one is set; otherwise sets a lambda that forwards to
  // callback.invoke and reads it back.
  val jsCallback: (PickImagesResult) -> Unit = if (callback.getFnJS() != null) {
    callback.getFnJS() as (PickImagesResult) -> Unit
  } else {
    callback.setFnJS { result: PickImagesResult ->
      callback.invoke(result)
    }
    callback.getFnJS() as (PickImagesResult) -> Unit
  }

  pickImages(count, jsCallback)
}

@JvmName("pickImagesIntoByJs")
fun pickImagesInto(count: Number, _saveDir: String, callback: UTSCallback) {
  // Wraps the callback the same way as pickImagesByJs, then delegates; _saveDir is passed along
  // unused.
  val jsCallback: (PickImagesResult) -> Unit = if (callback.getFnJS() != null) {
    callback.getFnJS() as (PickImagesResult) -> Unit
  } else {
    callback.setFnJS { result: PickImagesResult ->
      callback.invoke(result)
    }
    callback.getFnJS() as (PickImagesResult) -> Unit
  }

  pickImagesInto(count, _saveDir, jsCallback)
}
