/*
 * Sends a local file to a URL with HTTP PUT on the io dispatcher and reports progress, success or
 * failure as FileUploadEvent objects to one listener on the main dispatcher. Each upload is keyed
 * by a caller-chosen id under which putFile stores a cancel flag and its connection, which
 * cancelFileUpload uses to stop it. Register the listener first, since events sent while it is
 * null are dropped.
 */
package uts.sdk.modules.labUtsFileUpload

import android.net.Uri
import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSNumber
import io.dcloud.uts.compareTo
import io.dcloud.uts.div
import io.dcloud.uts.plus
import io.dcloud.uts.times
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Only one listener exists; setting a new one replaces the old for every upload.
 */
var uploadListener: ((FileUploadEvent) -> Unit)? = null

val cancellations = ConcurrentHashMap<String, AtomicBoolean>()

/**
 * Lets a cancel disconnect a transfer that is blocked in a write or read.
 */
val connections = ConcurrentHashMap<String, HttpURLConnection>()

fun onFileUploadEvent(
    callback: (FileUploadEvent) -> Unit,
) {
    uploadListener = callback
}

fun cancelFileUpload(id: String) {
    // Sets the flag so the worker reports "Upload cancelled" instead of a network error; an
    // unknown id is ignored.
    cancellations.get(id)?.set(true)
    // The disconnect breaks any blocking stream call, sending the worker into its catch block.
    UTSAndroid.getDispatcher("io").async({ _ ->
        connections.get(id)?.disconnect()
    }, null)
}

fun putFile(
    id: String,
    url: String,
    path: String,
    mime: String,
) {
    val cancellation = AtomicBoolean(false)
    // A new upload under an existing id replaces the old flag, so a later cancel reaches only the
    // newest.
    cancellations[id] = cancellation

    fun emit(event: FileUploadEvent) {
        // The listener is read when the posted task runs, so a null listener then drops the event.
        UTSAndroid.getDispatcher("main").async({ _ ->
            uploadListener?.invoke(event)
        }, null)
    }

    UTSAndroid.getDispatcher("io").async({ _ ->
        var connection: HttpURLConnection? = null

        try {
            val filePath = if (path.startsWith("file://")) {
                Uri.parse(path).path ?: ""
            } else {
                path
            }
            val file = File(filePath)
            // Rejecting a non-positive length also keeps the percentage below from dividing by
            // zero.
            if (!file.isFile || file.length() <= 0L) {
                throw Exception("The selected file is no longer available.")
            }

            connection = (URL(url).openConnection() as HttpURLConnection).apply {
                // Registered before connecting, so a cancel during setup can still disconnect it.
                connections[id] = this
                requestMethod = "PUT"
                instanceFollowRedirects = false
                connectTimeout = 30000
                readTimeout = 120000
                doOutput = true
                setRequestProperty("Content-Type", mime)
                // Streams the body with a Content-Length of the file size instead of buffering it.
                setFixedLengthStreamingMode(file.length())
            }

            if (cancellation.get()) {
                throw Exception("Upload cancelled")
            }

            FileInputStream(file).use { input ->
                connection.outputStream.use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var loaded: Number = 0
                    var lastReported: Number = 0

                    while (true) {
                        val read = input.read(buffer)
                        if (read == -1) {
                            break
                        }

                        // Cancellation takes effect at the next 64 KiB chunk.
                        if (cancellation.get()) {
                            throw Exception("Upload cancelled")
                        }

                        output.write(buffer, 0, read)
                        loaded += read

                        // Report progress only when the whole percentage grows
                        val progress = Math.floor(loaded * 100 / UTSNumber.from(file.length()))
                        // For a 10,485,760-byte file, the first 65,536-byte chunk gives
                        // floor(0.625) = 0, so no event; the second gives floor(1.25) = 1, so one
                        // event fires.
                        if (progress > lastReported) {
                            emit(FileUploadEvent(
                                id = id,
                                loaded = loaded,
                                total = UTSNumber.from(file.length()),
                            ))
                            lastReported = progress
                        }
                    }

                    output.flush()
                }
            }

            val statusCode = connection.responseCode
            if (cancellation.get()) {
                throw Exception("Upload cancelled")
            }

            // Redirects are not followed, so a 3xx also becomes a failure event.
            if (statusCode in 200 until 300) {
                emit(FileUploadEvent(id = id, done = true))
            } else {
                emit(FileUploadEvent(
                    id = id,
                    error = "Upload failed ($statusCode)",
                    statusCode = statusCode,
                ))
            }
        } catch (e: Exception) {
            // Failures, including the disconnect from a cancel, land here; the flag picks the
            // message.
            emit(FileUploadEvent(
                id = id,
                error = if (cancellation.get()) "Upload cancelled" else "Upload failed. ${e.message ?: "Check your connection."}",
            ))
        } finally {
            connection?.disconnect()
            // Only this upload's own entries are removed, so a newer upload under the same id keeps
            // its flag and connection.
            connection?.let { connections.remove(id, it) }
            cancellations.remove(id, cancellation)
        }
    }, null)
}

fun onFileUploadEventByJs(
    callback: UTSCallback,
) {
    // Stores the wrapper in fnJS, so registering the same callback again reuses one function.
    onFileUploadEvent(
        (if (callback.fnJS != null) {
            callback.fnJS
        } else {
            callback.fnJS = { event: FileUploadEvent ->
                callback.invoke(event)
            }
            callback.fnJS
        } as ((FileUploadEvent) -> Unit))
    )
}

fun cancelFileUploadByJs(
    id: String,
) {
    cancelFileUpload(id)
}

fun putFileByJs(
    id: String,
    url: String,
    path: String,
    mime: String,
) {
    // Returns at once; results arrive only as listener events.
    putFile(id, url, path, mime)
}
