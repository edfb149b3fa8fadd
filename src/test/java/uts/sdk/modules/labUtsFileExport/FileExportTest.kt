/*
 * Tests sharing and exporting a file. Share answers before returning, and opens a chooser over a
 * send intent that carries a FileProvider uri for a copy under the given name. Export inserts an
 * item into MediaStore Downloads through Robolectric's resolver, writes the bytes to the stream
 * registered for that item, then updates it; its answer needs a looper run. The module's pending
 * flag refuses a second export while one is running and is read directly here.
 */
package uts.sdk.modules.labUtsFileExport

import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import com.selmevan.app.PageCallback
import com.selmevan.app.startHost
import io.dcloud.uts.UTSAndroid
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileExportTest {
    private val host = startHost()
    /**
     * 20,000 bytes that count up modulo 256, so a copy that is shifted or cut short does not
     * match.
     */
    private val source = File(host.filesDir, "source.bin").apply { writeBytes(ByteArray(20_000) { it.toByte() }) }
    private val resolver = shadowOf(host.contentResolver)

    /**
     * single fails unless exactly one answer came during the call.
     */
    private fun share(path: String, name: String) = PageCallback().also { shareFileByJs(path, name, "application/pdf", it) }
        .results.single() as ExportFileResult

    @Test
    fun shareCopiesTheFileUnderItsNameAndOpensTheChooser() {
        assertEquals(true, share("file://" + source.absolutePath, "report.pdf").saved)
        val chooser = shadowOf(host).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The send intent carries the copy's uri as EXTRA_STREAM; its path is read as the copy's
        // file path below.
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        val copy = File(uri.path!!)
        assertEquals("report.pdf", copy.name)
        assertEquals(uri, UTSAndroid.getFileProviderUri(copy))
        assertArrayEquals(source.readBytes(), copy.readBytes())
        assertEquals(uri, send.clipData!!.getItemAt(0).uri)
        // The uri is repeated in ClipData and the send intent grants read access, so the chosen
        // app can open it.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun shareRefusesAMissingSourceAndANameThatLeavesTheFolder() {
        assertNotNull(share(File(host.filesDir, "missing").absolutePath, "a.pdf").error)
        Thread.sleep(2) // each share's folder is named by the millisecond
        // A name with .. would leave the share's folder, so it is refused with this message.
        assertEquals("Invalid file name.", share(source.absolutePath, "../x").error)
    }

    @Test
    fun exportWritesIntoDownloadsWhilePendingThenReleasesIt() {
        val written = ByteArrayOutputStream()
        // The uri that the export's first insert into Downloads gives back.
        resolver.registerOutputStream(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI.toString() + "/1"), written)
        val page = PageCallback()
        exportFileByJs(source.absolutePath, "report.pdf", "application/pdf", page)
        val busy = PageCallback()
        // The first export has not answered yet, since that needs a looper run, so this second
        // call finds a save pending and is refused at once.
        exportFileByJs(source.absolutePath, "other.pdf", "application/pdf", busy)
        assertEquals("A file save is already in progress.", (busy.results.single() as ExportFileResult).error)

        assertEquals(true, (page.await() as ExportFileResult).saved)
        // Exactly one insert: name, type, the Downloads folder and IS_PENDING 1 while the bytes
        // are written; then exactly one update clears IS_PENDING to release the item.
        val inserted = resolver.insertStatements.single().contentValues
        assertEquals("report.pdf", inserted.getAsString(MediaStore.Downloads.DISPLAY_NAME))
        assertEquals("application/pdf", inserted.getAsString(MediaStore.Downloads.MIME_TYPE))
        assertEquals(Environment.DIRECTORY_DOWNLOADS, inserted.getAsString(MediaStore.Downloads.RELATIVE_PATH))
        assertEquals(1, inserted.getAsInteger(MediaStore.Downloads.IS_PENDING))
        assertArrayEquals(source.readBytes(), written.toByteArray())
        assertEquals(0, resolver.updateStatements.single().contentValues.getAsInteger(MediaStore.Downloads.IS_PENDING))
    }

    @Test
    fun exportOfAMissingSourceGivesItsErrorAndLeavesNoSavePending() {
        val page = PageCallback()
        exportFileByJs(File(host.filesDir, "missing").absolutePath, "a.pdf", "application/pdf", page)
        assertEquals("The downloaded file is unavailable. Please try again.", (page.results.single() as ExportFileResult).error)
        // A start that fails on its source must not leave the flag set, or every later export
        // would be refused as busy.
        assertEquals(false, pending)
    }
}
