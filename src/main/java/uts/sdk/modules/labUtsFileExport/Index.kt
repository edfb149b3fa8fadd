package uts.sdk.modules.labUtsFileExport

import android.content.ClipData
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts._uA
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

val STORAGE_PERMISSION = "android.permission.WRITE_EXTERNAL_STORAGE"

/**
 * Set by exportFile before its background work starts and cleared only inside finish, so a second
 * export is refused until the first reports back; shareFile never reads or sets it.
 */
var pending = false

@Throws(IOException::class)
fun copyFile(path : String, output : OutputStream) {
  // Copies until read returns -1 at end of file; only the input stream is closed here, and the
  // caller owns and closes output.
  FileInputStream(File(path)).use { input ->
    val buffer = ByteArray(8 * 1024)
    var read = input.read(buffer)
    while (read > 0) {
      output.write(buffer, 0, read)
      read = input.read(buffer)
    }
    output.flush()
  }
}

@Throws(IOException::class)
private fun fileInDirectory(directory : File, name : String) : File {
  val file = File(directory, name)
  val basePath = directory.canonicalPath
  // Canonical paths resolve "..", so names like "../x" or "a/../../x" land outside and are
  // rejected; requiring the separator also rejects a name that resolves to the directory itself.
  if (!file.canonicalPath.startsWith(basePath + File.separator)) {
    throw IOException("Invalid file name.")
  }
  return file
}

fun shareFile(path : String, filename : String, mimeType : String, callback : (ExportFileResult) -> Unit) {
  val context = UTSAndroid.getAppContext()
  val activity = UTSAndroid.getUniActivity()
  if (context == null || activity == null) {
    callback(ExportFileResult(error = "Android activity is unavailable."))
    return
  }
  try {
    val sourcePath = if (path.startsWith("file://")) Uri.parse(path).getPath() ?: "" else path
    // A fresh cache directory per share keeps the original file name.
    val shareDirectory = File(context.getCacheDir(), "exportkit-share-" + System.currentTimeMillis().toString())
    // mkdirs returns false if the directory already exists, so two shares in the same millisecond
    // make the second one fail.
    if (!shareDirectory.mkdirs()) throw Exception("Could not prepare the file for sharing.")
    val shareFile = fileInDirectory(shareDirectory, filename)
    FileOutputStream(shareFile).use { copyFile(sourcePath, it) }
    // The provider URI, together with the ClipData and the read-grant flag, lets the receiving app
    // open the cached copy.
    val fileUri = UTSAndroid.getFileProviderUri(shareFile)
    val shareIntent = Intent(Intent.ACTION_SEND).apply {
      setType(mimeType)
      putExtra(Intent.EXTRA_STREAM, fileUri)
      setClipData(ClipData.newRawUri(filename, fileUri))
      addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    activity.startActivity(Intent.createChooser(shareIntent, "Share"))
    // Success is reported as soon as the chooser is launched, not after the user picks a target.
    callback(ExportFileResult(saved = true))
  } catch (e : Exception) {
    callback(ExportFileResult(error = e.message ?: "Could not share this file."))
  }
}

fun exportFile(path : String, filename : String, mimeType : String, callback : (ExportFileResult) -> Unit) {
  // Refused before anything else; the early returns below all happen before pending is set, so
  // they leave it clear.
  if (pending) {
    callback(ExportFileResult(error = "A file save is already in progress."))
    return
  }
  val context = UTSAndroid.getAppContext()
  val activity = UTSAndroid.getUniActivity()
  if (context == null || activity == null) {
    callback(ExportFileResult(error = "Android activity is unavailable."))
    return
  }

  val sourcePath = if (path.startsWith("file://")) Uri.parse(path).getPath() ?: "" else path
  // A missing source fails here, before pending is held or permission is asked.
  if (!File(sourcePath).isFile()) {
    callback(ExportFileResult(error = "The downloaded file is unavailable. Please try again."))
    return
  }

  pending = true
  // Reports the result on the main thread and releases the pending flag.
  val finish = { result : ExportFileResult ->
    UTSAndroid.getDispatcher("main").async {
      pending = false
      callback(result)
    }
  }

  // Wrapped in a lambda so it can run either straight away or later from the permission callback.
  val writeToDownloads = {
    UTSAndroid.getDispatcher("io").async {
      var itemUri : Uri? = null
      var fallbackFile : File? = null
      try {
        // From API 29 the file goes through MediaStore; IS_PENDING 1 hides the entry until the
        // copy is done and it is updated to 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, filename)
            put(MediaStore.Downloads.MIME_TYPE, mimeType)
            put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            put(MediaStore.Downloads.IS_PENDING, 1)
          }
          val resolver = context.getContentResolver()
          itemUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: throw Exception("Could not create the file in Downloads.")
          // use returns Unit, so the elvis throw fires only when openOutputStream returns null.
          resolver.openOutputStream(itemUri, "w")?.use { copyFile(sourcePath, it) }
            ?: throw Exception("Could not write to Downloads.")
          val completed = ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }
          resolver.update(itemUri, completed, null, null)
        } else {
          val downloadsDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
          if (!downloadsDirectory.exists() && !downloadsDirectory.mkdirs()) {
            throw Exception("Could not open Downloads.")
          }
          // Splits only at a dot past the first character, so "report.pdf" gives "report" and
          // ".pdf", while ".env" has no extension and would become ".env (1)".
          val separatorIndex = filename.lastIndexOf(".")
          val nameWithoutExtension = if (separatorIndex > 0) filename.substring(0, separatorIndex) else filename
          val extension = if (separatorIndex > 0) filename.substring(separatorIndex) else ""
          var targetFile = fileInDirectory(downloadsDirectory, filename)
          var duplicate = 0
          // Append " (n)" to the name until a new file can be created.
          while (!targetFile.createNewFile()) {
            // createNewFile fails while the name is taken, giving e.g. "report.pdf", then "report
            // (1).pdf", then "report (2).pdf".
            duplicate += 1
            targetFile = fileInDirectory(downloadsDirectory, "$nameWithoutExtension ($duplicate)$extension")
          }
          // Set only after the file has been created, so the catch deletes a partly written copy
          // but never a file that was already there.
          fallbackFile = targetFile
          FileOutputStream(targetFile).use { copyFile(sourcePath, it) }
        }
        finish(ExportFileResult(saved = true))
      } catch (e : Exception) {
        // Removes the half-written MediaStore entry; a failure while deleting is ignored so the
        // error result is still sent.
        itemUri?.let {
          try {
            context.getContentResolver().delete(it, null, null)
          } catch (ignored : Exception) {}
        }
        fallbackFile?.delete()
        finish(ExportFileResult(error = e.message ?: "Could not save to Downloads."))
      }
    }
  }

  // Writing to the public Downloads directory needs the storage permission on API 23 to 28.
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
    // If the permission is already granted, control falls through to writeToDownloads at the end.
    if (!UTSAndroid.checkSystemPermissionGranted(activity, _uA(STORAGE_PERMISSION))) {
      UTSAndroid.requestSystemPermission(activity, _uA(STORAGE_PERMISSION), { allRight, _ ->
        if (allRight) {
          writeToDownloads()
        } else {
          // Both refusal paths go through finish, which also clears pending.
          finish(ExportFileResult(error = "Storage permission is required to save to Downloads."))
        }
      }, { _, _ ->
        finish(ExportFileResult(error = "Storage permission is required to save to Downloads."))
      })
      // Any write now happens only from the permission callback.
      return
    }
  }
  writeToDownloads()
}

fun shareFileByJs(path : String, filename : String, mimeType : String, callback : UTSCallback) {
  // Stores a lambda that forwards the result to the UTS callback in fnJS when none is there yet,
  // so later calls reuse it; fnJS is then cast to the Kotlin callback type.
  if (callback.fnJS == null) {
    val onResult : (ExportFileResult) -> Unit = { result -> callback.invoke(result) }
    callback.fnJS = onResult
  }
  shareFile(path, filename, mimeType, callback.fnJS as (ExportFileResult) -> Unit)
}

fun exportFileByJs(path : String, filename : String, mimeType : String, callback : UTSCallback) {
  // Same wrapping as shareFileByJs, passed on to exportFile.
  if (callback.fnJS == null) {
    val onResult : (ExportFileResult) -> Unit = { result -> callback.invoke(result) }
    callback.fnJS = onResult
  }
  exportFile(path, filename, mimeType, callback.fnJS as (ExportFileResult) -> Unit)
}
