package uts.sdk.modules.labUtsVideoCover

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.net.Uri
import com.selmevan.app.PageCallback
import com.selmevan.app.startHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaMetadataRetriever.addFrame
import org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VideoCoverTest {
    private val host = startHost()
    private val video = File(host.filesDir, "clip.mp4").apply { writeBytes(ByteArray(16)) }
    private val frame = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)

    private fun cover(src: String, options: GetCoverOptionsJSONObject? = null): GetCoverResult {
        val page = PageCallback()
        getCoverByJs(src, options, page)
        return page.await() as GetCoverResult
    }

    private fun coverFile(result: GetCoverResult) = File(Uri.parse(result.path!!).path!!)

    @Test
    fun savesTheFrameAtTheGivenTimeAsAJpeg() {
        addFrame(video.absolutePath, 1_500_000, frame)
        val file = coverFile(cover(video.absolutePath, GetCoverOptionsJSONObject().apply { time = 1.5 }))
        assertEquals("video_covers", file.parentFile!!.name)
        assertTrue(file.name.endsWith(".jpg"))
        assertEquals(listOf(0xFF, 0xD8), file.readBytes().take(2).map { it.toInt() and 0xFF })
    }

    @Test
    fun readsEverySourceFormAndWritesIntoTheGivenSaveDir() {
        val relative = File(host.filesDir, "doc/clip.mp4")
        for (source in listOf(video.absolutePath, relative.absolutePath, "https://example.com/clip.mp4")) addFrame(source, 0, frame)
        addFrame(host.applicationContext, Uri.parse("content://media/video/1"), 0, frame)
        val saveDir = File(host.filesDir, "covers")
        for (src in listOf("file://" + video.absolutePath, "_doc/clip.mp4", "https://example.com/clip.mp4", "content://media/video/1")) {
            val result = cover(src, GetCoverOptionsJSONObject().apply { this.saveDir = saveDir.absolutePath })
            assertEquals(src, saveDir, coverFile(result).parentFile)
        }
    }

    @Test
    fun aSourceWithoutAFrameAndAQualityOutOfRangeGiveErrors() {
        assertNull(cover(video.absolutePath, GetCoverOptionsJSONObject().apply { time = 2 }).path)
        addFrame(video.absolutePath, 0, frame)
        val result = cover(video.absolutePath, GetCoverOptionsJSONObject().apply { quality = 101 })
        assertNull(result.path)
        assertNotNull(result.error)
    }

    @Test
    fun clearCacheDeletesEveryCoverAndCountsTheirBytes() {
        addFrame(video.absolutePath, 0, frame)
        val covers = listOf(cover(video.absolutePath), cover(video.absolutePath)).map(::coverFile)
        val bytes = covers.sumOf { it.length() }
        val page = PageCallback()
        clearCacheByJs(page)
        val result = page.await() as ClearCacheResult
        assertEquals(2, result.deletedCount!!.toInt())
        assertEquals(bytes, result.totalSize!!.toLong())
        assertTrue(covers.none { it.exists() })
    }

    @Test
    fun getMediaDurationReadsSecondsAndAnswersZeroWhenNoneCanBeRead() {
        addMetadata(video.absolutePath, METADATA_KEY_DURATION, "4200")
        for ((src, seconds) in listOf(video.absolutePath to 4.2, "file:///missing.mp4" to 0.0)) {
            val page = PageCallback()
            getMediaDurationByJs(src, page)
            assertEquals(seconds, (page.await() as Number).toDouble(), 1e-9)
        }
    }
}
