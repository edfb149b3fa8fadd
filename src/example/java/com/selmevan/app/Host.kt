// The host app's part, played under Robolectric for the example and the tests: the activity that
// the host runtime (stubs/io/dcloud/uts) knows, the provider behind the system pickers' answers,
// and the device's media decoder.
package com.selmevan.app

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.MatrixCursor
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** The host's activity: sets itself as the app's activity and hands on each activity result. */
class HostActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UTSAndroid.setUniActivity(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        UTSAndroid.dispatchActivityResult(requestCode, resultCode, data)
    }

    /** Answers the screen that was opened last, as that screen would. */
    fun answer(resultCode: Int, data: Intent?): Intent {
        val started = shadowOf(this).nextStartedActivityForResult
        shadowOf(this).receiveResult(started.intent, resultCode, data)
        return started.intent
    }
}

/** Starts the host: the pickers' provider and the activity. */
fun startHost(): HostActivity {
    Robolectric.setupContentProvider(PickerProvider::class.java, PickerProvider.AUTHORITY)
    return Robolectric.buildActivity(HostActivity::class.java).setup().get()
}

/** Serves what a system picker hands back: content uris with a display name and a type. */
class PickerProvider : ContentProvider() {
    companion object {
        const val AUTHORITY = "picker"
        private val types = ConcurrentHashMap<String, String>()

        fun offer(context: Context, name: String, bytes: ByteArray, type: String): Uri {
            File(context.filesDir, AUTHORITY).apply { mkdirs() }.resolve(name).writeBytes(bytes)
            types[name] = type
            return Uri.parse("content://$AUTHORITY/$name")
        }
    }

    private fun file(uri: Uri) = File(File(context!!.filesDir, AUTHORITY), uri.lastPathSegment!!)

    override fun onCreate() = true

    override fun getType(uri: Uri) = types[uri.lastPathSegment]

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
            addRow(arrayOf(uri.lastPathSegment, file(uri).length()))
        }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
}

/**
 * The device's media decoder: reports for a file what was registered for its bytes, wherever the
 * file has been copied to. Robolectric's own shadow answers what is registered for a path.
 */
@Implements(MediaMetadataRetriever::class)
class ContentDecoderShadow : ShadowMediaMetadataRetriever() {
    companion object {
        private val metadataByContent = ConcurrentHashMap<ByteBuffer, kotlin.collections.Map<Int, String>>()

        fun register(bytes: ByteArray, vararg metadata: Pair<Int, String>) {
            metadataByContent[ByteBuffer.wrap(bytes.copyOf())] = metadata.toMap()
        }
    }

    @Implementation
    override fun setDataSource(path: String) {
        val file = File(path)
        if (file.isFile) {
            metadataByContent[ByteBuffer.wrap(file.readBytes())]?.forEach { (key, value) -> addMetadata(path, key, value) }
        }
        super.setDataSource(path)
    }
}

/** A 16-bit mono WAV at 8 kHz with a fact chunk; sample bytes count up. */
fun wav(frames: Int): ByteArray = ByteBuffer.allocate(56 + frames * 2).order(ByteOrder.LITTLE_ENDIAN)
    .put("RIFF".toByteArray()).putInt(48 + frames * 2).put("WAVEfmt ".toByteArray())
    .putInt(16).putShort(3).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
    .put("fact".toByteArray()).putInt(4).putInt(frames)
    .put("data".toByteArray()).putInt(frames * 2).put(ByteArray(frames * 2) { it.toByte() }).array()

/** A page's callback: keeps what the module hands it. */
open class PageCallback : UTSCallback() {
    val results = CopyOnWriteArrayList<Any?>()

    override fun invoke(vararg args: Any?): Any? {
        results.add(args.firstOrNull())
        return null
    }

    /** Runs the main looper until [count] answers have come, and returns the last. */
    fun await(count: Int = 1): Any? {
        val deadline = System.currentTimeMillis() + 20_000
        while (results.size < count) {
            check(System.currentTimeMillis() < deadline) { "No answer came." }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(2)
        }
        return results.last()
    }

    /** Runs the main looper until an answer meets [wanted], and returns the first that does. */
    fun awaitMatch(wanted: (Any?) -> Boolean): Any? {
        while (results.none(wanted)) await(results.size + 1)
        return results.first(wanted)
    }
}

/** The value as the host hands it to a page, written as JSON; null fields are left out. */
fun pageValue(value: Any?): String = when (value) {
    null -> "null"
    is String -> "\"" + value.replace("\"", "\\\"") + "\""
    is Double -> if (value % 1.0 == 0.0) value.toLong().toString() else value.toString()
    is kotlin.collections.Map<*, *> -> value.entries.joinToString(", ", "{", "}") { "\"${it.key}\": ${pageValue(it.value)}" }
    is List<*> -> value.joinToString(", ", "[", "]") { pageValue(it) }
    is UTSObject -> generateSequence<Class<*>>(value.javaClass) { it.superclass }
        .takeWhile { it != UTSObject::class.java }
        .flatMap { it.declaredFields.asSequence() }
        .filter { !java.lang.reflect.Modifier.isStatic(it.modifiers) }
        .mapNotNull { field -> field.isAccessible = true; field.get(value)?.let { "\"${field.name}\": ${pageValue(it)}" } }
        .joinToString(", ", "{", "}")
    else -> value.toString()
}
