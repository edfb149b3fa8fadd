/*
 * Trims a recorded audio file to a time limit while copying it. muxAac copies the AAC track sample
 * by sample into an MPEG-4 container without re-encoding, and stops before the first sample that
 * would end past the limit. trimWav copies a RIFF/WAVE file byte for byte up to the last whole
 * frame inside the limit. It then rewrites the RIFF, data and fact size fields in the copy to
 * match the shorter audio. Both methods throw IllegalStateException for a missing track, malformed
 * input or an empty result, and they release or close what they open.
 */
package uts.sdk.modules.labUtsAudioPicker

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer

object RecordingBounds {
  /**
   * Copies the AAC track of the recording into an MP4 file, dropping samples past the duration limit.
   */
  @JvmStatic
  @Throws(IOException::class)
  fun muxAac(source : File, destination : File, durationLimit : Number) {
    val limitSeconds = durationLimit.toDouble()
    val extractor = MediaExtractor()
    try {
      extractor.setDataSource(source.absolutePath)
      var trackIndex : Int? = null
      // Picks the first track whose MIME type is AAC; only that track is selected, so the
      // extractor yields only its samples.
      for (index in 0..extractor.getTrackCount() - 1) {
        if (extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME) == "audio/mp4a-latm") {
          trackIndex = index
          break
        }
      }
      val inputTrack = trackIndex ?: throw IllegalStateException("The recording has no AAC audio track.")
      val inputFormat = extractor.getTrackFormat(inputTrack)
      extractor.selectTrack(inputTrack)

      val muxer = MediaMuxer(destination.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
      try {
        // The track must be added before start(), and writeSampleData is only valid between
        // start() and stop().
        val outputTrack = muxer.addTrack(inputFormat)
        muxer.start()

        try {
          val buffer = ByteBuffer.allocate(64 * 1024)
          val bufferInfo = MediaCodec.BufferInfo()
          // Each written timestamp has this first time subtracted, so the output starts at zero.
          val startTime = extractor.getSampleTime()
          // The limit is converted to microseconds, e.g. 2.5 gives 2_500_000; a zero or negative
          // limit disables the crop entirely.
          val maxSampleTime = if (limitSeconds > 0) Math.floor(limitSeconds * 1_000_000).toLong() else Long.MAX_VALUE
          // Starts as one AAC frame of 1024 samples, e.g. 1024 * 1_000_000 / 44100 = 23219 µs;
          // this guess is kept for the last sample, which has no next timestamp to measure
          // against.
          var frameDuration = 1024L * 1_000_000L / inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE).toLong()
          var written = 0

          while (true) {
            buffer.clear()
            // A negative size means the track is exhausted, which ends the loop.
            val size = extractor.readSampleData(buffer, 0)
            if (size < 0) break
            // Time and flags are read before advance(), because advance() moves the extractor on
            // to the next sample.
            val sampleTime = extractor.getSampleTime() - startTime
            val flags = extractor.getSampleFlags()
            if (extractor.advance()) {
              // The gap to the next sample's timestamp gives this sample's real duration; e.g.
              // samples at 990000 and 1013219 give 23219.
              frameDuration = (extractor.getSampleTime() - startTime) - sampleTime
            }
            // Check the crop before writing: nothing past the limit stays in the saved audio.
            if (sampleTime + frameDuration > maxSampleTime) break
            // Reached only when the sample ends within the limit; with a 1 s limit, a sample at
            // 990000 lasting 23219 ends at 1013219 and is never written.
            bufferInfo.set(0, size, sampleTime, flags)
            muxer.writeSampleData(outputTrack, buffer, bufferInfo)
            written += 1
          }
          // Thrown inside the try, so stop() still runs in the finally below.
          if (written <= 0) throw IllegalStateException("The recording is empty.")
        } finally {
          muxer.stop()
        }
      } finally {
        muxer.release()
      }
    } finally {
      extractor.release()
    }
  }

  /**
   * Copies the WAV recording to destination, keeping only the frames within the duration limit,
   * and patches the RIFF, data and fact sizes.
   */
  @JvmStatic
  @Throws(IOException::class)
  fun trimWav(source : File, destination : File, durationLimit : Number) {
    val limitSeconds = durationLimit.toDouble()
    RandomAccessFile(source, "r").use { input ->
      if (input.readInt() != 0x52494646) throw IllegalStateException("Invalid WAV recording.") // RIFF
      input.skipBytes(4) // RIFF chunk size
      if (input.readInt() != 0x57415645) throw IllegalStateException("Invalid WAV recording.") // WAVE
      var sampleRate = 0L
      var blockAlign = 0
      var factOffset = -1L
      var dataOffset = 0L
      var dataSize = 0L
      // Walk the chunks until the data chunk is reached.
      while (true) {
        if (input.filePointer + 8 > input.length()) throw IllegalStateException("The recording has no WAV audio data.")
        // Chunk ids are read big-endian, so they compare directly with the ASCII codes named in
        // the comments.
        val chunkId = input.readInt()
        // Sizes are unsigned 32-bit little-endian, so the int is byte-reversed and masked into a
        // Long so it doesn't go negative.
        val chunkSize = java.lang.Integer.reverseBytes(input.readInt()).toLong() and 0xffffffffL
        val chunkOffset = input.filePointer
        val chunkEnd = chunkOffset + chunkSize
        // A chunk that claims to run past the end of the file is rejected before any of it is
        // read.
        if (chunkEnd > input.length()) throw IllegalStateException("Incomplete WAV recording.")
        if (chunkId == 0x666d7420) { // fmt
          if (chunkSize < 16) throw IllegalStateException("Invalid WAV format.")
          // The fmt fields are read in order: encoding, channels (skipped), sample rate, byte rate
          // (skipped), block align. Only encodings 1 and 3, integer PCM and IEEE float, are
          // accepted.
          val format = java.lang.Short.reverseBytes(input.readShort()).toInt() and 0xffff
          if (format != 1 && format != 3) throw IllegalStateException("Unsupported WAV encoding.")
          input.skipBytes(2)
          sampleRate = java.lang.Integer.reverseBytes(input.readInt()).toLong() and 0xffffffffL
          input.skipBytes(4)
          blockAlign = java.lang.Short.reverseBytes(input.readShort()).toInt() and 0xffff
        } else if (chunkId == 0x66616374) { // fact
          if (chunkSize >= 4) {
            // Remembers where the fact chunk's first four bytes sit, which hold the frame count
            // patched at the end.
            factOffset = chunkOffset
          }
        } else if (chunkId == 0x64617461) { // data
          dataOffset = chunkOffset
          dataSize = chunkSize
          // The walk stops at data, so fmt must come earlier; otherwise sampleRate stays 0 and the
          // check below throws.
          break
        }
        // An odd-sized chunk is followed by one pad byte, so the next chunk header starts at an
        // even offset.
        input.seek(chunkEnd + (chunkSize % 2))
      }
      // The negated comparison also rejects a NaN limit, which `limitSeconds <= 0` would let
      // through.
      if (sampleRate <= 0 || blockAlign <= 0 || !(limitSeconds > 0)) throw IllegalStateException("Check failed.")

      val totalFrames = dataSize / blockAlign.toLong()
      // Example: 44100 Hz, blockAlign 4, limit 2.5 gives floor(110250.0) = 110250 frames, capped
      // at the frames present, so keptBytes is 441000.
      val keptFrames = minOf(totalFrames, Math.floor(sampleRate.toDouble() * limitSeconds).toLong())
      if (keptFrames <= 0) throw IllegalStateException("The recording is empty.")
      val keptBytes = keptFrames * blockAlign
      val dataEnd = dataOffset + keptBytes

      RandomAccessFile(destination, "rw").use { output ->
        input.seek(0)
        val buffer = ByteArray(8 * 1024)
        var remaining = dataEnd
        while (remaining > 0) {
          val read = input.read(buffer, 0, minOf(remaining, buffer.size.toLong()).toInt())
          if (read <= 0) throw IllegalStateException("Incomplete WAV recording.")
          output.write(buffer, 0, read)
          remaining -= read.toLong()
        }
        if (keptBytes % 2 != 0L) output.write(0) // Chunks are padded to an even length.
        // Opening with "rw" doesn't shorten an existing destination, so the length is set
        // explicitly to the copied bytes plus any pad byte.
        output.setLength(dataEnd + keptBytes % 2)
        output.seek(4)
        // The RIFF size counts every byte after the 8-byte RIFF header, e.g. 441044 - 8 = 441036.
        output.writeInt(java.lang.Integer.reverseBytes((output.length() - 8).toInt()))
        // dataEnd - keptBytes is dataOffset, so this lands on the data chunk's size field; that
        // size excludes the pad byte.
        output.seek(dataEnd - keptBytes - 4)
        output.writeInt(java.lang.Integer.reverseBytes(keptBytes.toInt()))
        if (factOffset >= 0) {
          output.seek(factOffset)
          // The offset read from the source still holds, because every byte before the data
          // contents keeps its position in the copy.
          output.writeInt(java.lang.Integer.reverseBytes(keptFrames.toInt()))
        }
      }
    }
  }
}
