/*
 * Tests picking audio and preparing recordings under the Robolectric host. Picks go through the
 * picker provider and the host's answer to the started screen, and prepareRecordingByJs is awaited
 * through the page callback. Durations come from ContentDecoderShadow, keyed by bytes, so each
 * test registers both the source and the output it expects. The AAC case adds
 * FramedExtractorShadow in place of the device extractor. Copies land in audio_picker under the
 * external cache, which the tests count or read.
 */
package uts.sdk.modules.labUtsAudioPicker

import android.app.Activity
import android.content.Intent
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.net.Uri
import com.selmevan.app.ContentDecoderShadow
import com.selmevan.app.PageCallback
import com.selmevan.app.PickerProvider
import com.selmevan.app.startHost
import com.selmevan.app.wav
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.nio.ByteBuffer

/** A device's extractor for the test's AAC track: 100-byte frames of 1024 samples at 44.1 kHz. */
@Implements(MediaExtractor::class)
class FramedExtractorShadow : ShadowMediaExtractor() {
    /**
     * Index of the current frame for this extractor; grows by one on each advance that finds
     * another sample.
     */
    private var frame = 0L

    @Implementation
    override fun readSampleData(byteBuf: ByteBuffer, offset: Int): Int {
        // Reading through a 100-byte buffer caps each sample at one 100-byte frame.
        val sample = ByteBuffer.allocate(100)
        val size = super.readSampleData(sample, offset)
        // The sample is copied in at the caller's offset, with position and limit set so the
        // caller sees exactly those bytes; a read of zero or less changes nothing.
        if (size > 0) byteBuf.put(offset, sample.array(), 0, size).limit(offset + size).position(offset)
        return size
    }

    @Implementation
    override fun advance(): Boolean = super.advance().also { if (it) frame++ }

    @Implementation
    protected fun getSampleTime(): Long = frame * 1024 * 1_000_000 / 44100
}

@RunWith(RobolectricTestRunner::class)
class AudioPickerTest {
    private val host = startHost()
    /**
     * The folder the module copies picked and trimmed audio into.
     */
    private val cache = File(host.externalCacheDir, "audio_picker")

    /**
     * Starts the preparation and runs the main looper until its single answer comes.
     */
    private fun prepare(path: String, maxDuration: Number): PickAudioResult {
        val page = PageCallback()
        prepareRecordingByJs(path, maxDuration, page)
        return page.await() as PickAudioResult
    }

    private fun File.bytesOf(result: PickAudioResult) = File(Uri.parse(result.file!!.path).path!!).readBytes()

    @Test
    fun picksAudioTypedByItsNameAndRefusesAnEmptyFile() {
        val bytes = ByteArray(40) { 3 }
        // 2500 ms registered for these bytes becomes a 2.5 s duration in the result.
        ContentDecoderShadow.register(bytes, METADATA_KEY_DURATION to "2500")
        val page = PageCallback()
        pickAudioByJs(page)
        // The provider reports a generic type, so audio/mpeg and the .mp3 ending must come from
        // the display name, whose extension is upper case here.
        host.answer(Activity.RESULT_OK, Intent().setData(PickerProvider.offer(host, "Song.MP3", bytes, "application/octet-stream")))
        val file = (page.await() as PickAudioResult).file!!
        assertEquals("audio/mpeg", file.mimeType)
        assertEquals(2.5, file.duration.toDouble(), 1e-9)
        assertTrue(file.path.endsWith(".mp3"))

        val empty = PageCallback()
        pickAudioByJs(empty)
        host.answer(Activity.RESULT_OK, Intent().setData(PickerProvider.offer(host, "empty.wav", ByteArray(0), "audio/wav")))
        assertNotNull((empty.await() as PickAudioResult).error)
        // Only the first pick's copy remains, so the refused empty file leaves nothing in the
        // folder.
        assertEquals(1, cache.list()!!.size)
    }

    @Test
    fun aWavWithinTheLimitComesBackAsItIs() {
        // 8000 frames at 8 kHz is 1 s, within the 2 s limit, so the result is expected to point at
        // the source itself.
        val source = File(host.filesDir, "short.wav").apply { writeBytes(wav(8000)) }
        ContentDecoderShadow.register(source.readBytes(), METADATA_KEY_DURATION to "1000")
        assertEquals("file://" + source.absolutePath, prepare(source.absolutePath, 2).file!!.path)
    }

    @Test
    fun aLongerWavIsTrimmedWithItsSizesPatched() {
        val source = File(host.filesDir, "long.wav").apply { writeBytes(wav(24000)) }
        ContentDecoderShadow.register(source.readBytes(), METADATA_KEY_DURATION to "3000")
        // 1.5 s at 8 kHz is 12000 frames, so the trimmed output must equal wav(12000), with its
        // RIFF, fact and data sizes rewritten; registering those bytes gives the output its 1.5 s
        // duration.
        ContentDecoderShadow.register(wav(12000), METADATA_KEY_DURATION to "1500")
        val result = prepare("file://" + source.absolutePath, 1.5)
        assertArrayEquals(wav(12000), cache.bytesOf(result))
        assertEquals(1.5, result.file!!.duration.toDouble(), 1e-9)
    }

    @Test
    fun aBrokenWavGivesTheErrorAndLeavesNoOutput() {
        // The first 2000 bytes keep the header but only 1944 of the 48000 data bytes it declares.
        // The decoder still reports 3 s, so a limit of 1 s forces a trim, which must fail.
        val broken = wav(24000).copyOf(2000)
        val source = File(host.filesDir, "broken.wav").apply { writeBytes(broken) }
        ContentDecoderShadow.register(broken, METADATA_KEY_DURATION to "3000")
        assertEquals("Couldn't prepare the recording. Please try again.", prepare(source.absolutePath, 1).error)
        // The folder may not exist at all, in which case list gives null, counted as empty.
        assertEquals(0, cache.list()?.size ?: 0)
    }

    @Test
    @Config(shadows = [FramedExtractorShadow::class])
    fun anAacRecordingBecomesAnM4aWithoutTheSamplesPastTheLimit() {
        // The one-byte file only needs to exist; its samples come from the track registered for
        // its path.
        val source = File(host.filesDir, "take.aac").apply { writeBytes(ByteArray(1)) }
        val samples = ByteArray(1000) { it.toByte() }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(source.absolutePath),
            MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), samples)
        // Frames start every 23,219 µs, so four of them end within 0.1 s.
        ContentDecoderShadow.register(samples.copyOf(400), METADATA_KEY_DURATION to "93")
        val result = prepare(source.absolutePath, 0.1)
        assertTrue(result.file!!.name.endsWith(".m4a"))
        // The output must hold exactly the first four 100-byte frames.
        assertArrayEquals(samples.copyOf(400), cache.bytesOf(result))
    }
}
