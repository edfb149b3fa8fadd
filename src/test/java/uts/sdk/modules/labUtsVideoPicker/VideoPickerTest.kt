package uts.sdk.modules.labUtsVideoPicker

import android.app.Activity
import android.content.Intent
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.media.MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO
import com.selmevan.app.ContentDecoderShadow
import com.selmevan.app.PageCallback
import com.selmevan.app.PickerProvider
import com.selmevan.app.startHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VideoPickerTest {
    private val host = startHost()

    private fun pick(name: String, bytes: ByteArray, type: String): PickVideoResult {
        val page = PageCallback()
        pickVideoByJs(page)
        host.answer(Activity.RESULT_OK, Intent().setData(PickerProvider.offer(host, name, bytes, type)))
        return page.await() as PickVideoResult
    }

    @Test
    fun copiesThePickedVideoWithItsDurationInSeconds() {
        val bytes = ByteArray(64) { 5 }
        ContentDecoderShadow.register(bytes, METADATA_KEY_HAS_VIDEO to "yes", METADATA_KEY_DURATION to "12345")
        val file = pick("Clip.MOV", bytes, "application/octet-stream").file!!
        assertEquals("Clip.MOV", file.name)
        assertEquals("video/quicktime", file.mimeType)
        assertEquals(12.345, file.duration.toDouble(), 1e-9)
        assertEquals(64L, file.size.toLong())
        assertTrue(file.path.startsWith("file://") && file.path.endsWith(".mov"))
    }

    @Test
    fun cancelAndAFileWithoutAVideoTrack() {
        val page = PageCallback()
        pickVideoByJs(page)
        host.answer(Activity.RESULT_CANCELED, null)
        assertEquals(true, (page.await() as PickVideoResult).cancelled)

        val song = ByteArray(32) { 6 }
        ContentDecoderShadow.register(song, METADATA_KEY_DURATION to "1000")
        val result = pick("song.mp4", song, "video/mp4")
        assertNull(result.file)
        assertTrue(result.detail!!.contains("The selected file has no video track."))
        assertEquals(0, File(host.cacheDir, "video_picker").list()!!.size)
    }

    @Test
    fun prepareVideoGivesItsIosOnlyAnswer() {
        val page = PageCallback()
        prepareVideoByJs("/sdcard/a.mp4", page)
        assertEquals("Video preparation is only available on iOS.", (page.results.single() as PickVideoResult).error)
    }
}
