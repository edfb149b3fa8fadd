/*
 * Grabs one frame from a video as a JPEG file, reads video durations with MediaMetadataRetriever,
 * and deletes the cached covers. getCover and getMediaDuration both pass the source through
 * setVideoSource, which picks the data-source form from the prefix; getCover then writes the frame
 * to a path from generateCoverPath. Each entry point checks the app context first, works on the
 * "io" dispatcher and returns results on the "main" dispatcher. The ByJs functions adapt JS
 * options and UTSCallback objects to these Kotlin callbacks.
 */
package uts.sdk.modules.labUtsVideoCover

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSNumber
import io.dcloud.uts.div
import io.dcloud.uts.inc
import io.dcloud.uts.parseFloat
import io.dcloud.uts.resolveUTSKeyIterator
import io.dcloud.uts.times
import io.dcloud.uts.toLowerCase

import java.io.File
import java.io.FileOutputStream
import java.util.UUID

// ==================== Helper Functions ====================

fun getContext(): Context? {
    // May be null; every caller checks this and reports an error or 0 without using the
    // dispatchers.
    return UTSAndroid.getAppContext()
}

fun getCoverCacheDir(context: Context): File {
    // Falls back to the internal cache when no external cache directory is returned; the folder is
    // created on each call, so callers can write into it at once.
    val cacheDir = context.getExternalCacheDir() ?: context.cacheDir
    val coverDir = File(cacheDir, "video_covers")
    if (!coverDir.exists()) {
        coverDir.mkdirs()
    }
    return coverDir
}

fun generateCoverPath(context: Context, saveDir: String?): String {
    // A given saveDir takes the cover; without one it goes into the cover cache.
    val coverDir = if (saveDir.isNullOrEmpty()) getCoverCacheDir(context) else File(saveDir)
    // A random UUID gives each cover its own name, so repeated extractions don't overwrite each
    // other; saveDir itself is created later by extractCoverInternal.
    val uuid = UUID.randomUUID().toString()
    val file = File(coverDir, "$uuid.jpg")
    return file.absolutePath
}

fun isNetworkUrl(src: String): Boolean {
    val lowerSrc = src.toLowerCase()
    return lowerSrc.startsWith("http://") || lowerSrc.startsWith("https://")
}

fun isContentUri(src: String): Boolean {
    return src.startsWith("content://")
}

// ==================== Core Implementation ====================

/**
 * 按视频源类型设置数据源：网络地址、content uri、file:// 或本地路径、UTS 相对路径（以 _ 开头）
 */
fun setVideoSource(retriever: MediaMetadataRetriever, context: Context, src: String) {
    // 处理不同类型的视频源
    if (isNetworkUrl(src)) {
        // Network sources are opened with an empty header map.
        retriever.setDataSource(src, HashMap<String, String>())
    } else if (isContentUri(src)) {
        retriever.setDataSource(context, Uri.parse(src))
    } else {
        var filePath = src
        // 处理 file:// 协议，移除前缀
        if (src.startsWith("file://")) {
            filePath = src.substring(7)
        }
        // 处理 UTS 相对路径（以 _ 开头）
        if (src.startsWith("_")) {
            // Tests the original src, so only sources beginning with "_" are converted, replacing
            // any earlier value.
            filePath = UTSAndroid.convert2AbsFullPath(src)
        }
        retriever.setDataSource(filePath)
    }
}

/**
 * 从视频提取封面图（内部方法）
 */
fun extractCoverInternal(context: Context, src: String, timeSeconds: Number, savePath: String, quality: Number): String {
    // Released in the outer finally, whether extraction succeeds or throws.
    val retriever = MediaMetadataRetriever()

    try {
        setVideoSource(retriever, context, src)

        // 获取指定时间的帧（微秒）
        val timeUs = (timeSeconds * 1000000).toLong()
        // Seconds become microseconds, e.g. 1.5 gives 1500000; OPTION_CLOSEST_SYNC returns the
        // sync frame nearest that time, so the image may come from slightly before or after it.
        val bitmap = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)

        // A null frame becomes a UTSError, which getCover passes to its callback as the message.
        if (bitmap == null) {
            throw UTSError("无法提取视频帧，视频可能已损坏或格式不支持")
        }

        // 保存图片
        val outputFile = File(savePath)
        val parentDir = outputFile.parentFile
        if (parentDir != null && !parentDir.exists()) {
            parentDir.mkdirs()
        }

        val outputStream = FileOutputStream(outputFile)
        try {
            // Quality is truncated, e.g. 80.9 gives 80; Bitmap.compress throws for values outside
            // 0 to 100, and getCover's catch reports that.
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality.toInt(), outputStream)
            outputStream.flush()
        } finally {
            outputStream.close()
            bitmap.recycle()
        }
    } finally {
        retriever.release()
    }

    return savePath
}

/**
 * 从视频 URL 或本地路径提取封面图
 */
fun getCover(src: String, options: GetCoverOptions?, callback: (GetCoverResult) -> Unit) {
    val context = getContext()
    if (context == null) {
        // Without a context the callback runs at once on the calling thread.
        callback(GetCoverResult(null, "Context not available"))
        return
    }

    UTSAndroid.getDispatcher("io").async(fun(_: Any?) {
        try {
            // Defaults are time 0 (the start of the video) and JPEG quality 80.
            val time = options?.time ?: 0
            val quality = options?.quality ?: 80
            val savePath = generateCoverPath(context, options?.saveDir)
            val resultPath = extractCoverInternal(context, src, time, savePath, quality)

            // Success and failure both go back through the main dispatcher, so once a context
            // exists the callback always runs there.
            UTSAndroid.getDispatcher("main").async(fun(_: Any?) {
                callback(GetCoverResult("file://" + resultPath, null))
            }, null)
        } catch (e: Exception) {
            UTSAndroid.getDispatcher("main").async(fun(_: Any?) {
                callback(GetCoverResult(null, e.message ?: "提取封面失败"))
            }, null)
        }
    }, null)
}

/**
 * 清理已生成的封面临时文件
 */
fun clearCache(callback: (ClearCacheResult) -> Unit) {
    val context = getContext()
    if (context == null) {
        callback(ClearCacheResult(null, null, "Context not available"))
        return
    }

    UTSAndroid.getDispatcher("io").async(fun(_: Any?) {
        try {
            // Only the cover cache is emptied; covers saved to a custom saveDir stay.
            val cacheDir = getCoverCacheDir(context)
            var totalSize: Long = 0
            var deletedCount: Number = 0

            if (cacheDir.exists()) {
                val files = cacheDir.listFiles()
                if (files != null) {
                    for (file in resolveUTSKeyIterator(files)) {
                        // Length is read before deletion, so totalSize is the bytes of the listed
                        // files, e.g. two 50000-byte covers give 100000.
                        totalSize += file.length()
                        file.delete()
                        deletedCount++
                    }
                }
            }

            UTSAndroid.getDispatcher("main").async(fun(_: Any?) {
                callback(ClearCacheResult(deletedCount, UTSNumber.from(totalSize), null))
            }, null)
        } catch (e: Exception) {
            UTSAndroid.getDispatcher("main").async(fun(_: Any?) {
                callback(ClearCacheResult(null, null, e.message ?: "清理缓存失败"))
            }, null)
        }
    }, null)
}

/**
 * 获取视频时长
 */
fun getMediaDuration(src: String, callback: (Number) -> Unit) {
    val context = getContext()
    if (context == null) {
        // Reported right away, the same value as an unreadable duration.
        callback(0)
        return
    }

    UTSAndroid.getDispatcher("io").async(fun(_: Any?) {
        val retriever = MediaMetadataRetriever()
        // Any failure while setting the source or reading metadata gives 0 instead of an error.
        val seconds: Number = try {
            setVideoSource(retriever, context, src)
            // Milliseconds to seconds, e.g. "12345" gives 12.345; a missing or unreadable value gives 0.
            val value = parseFloat(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) ?: "0") / 1000
            // Keeps NaN or infinite results from a bad metadata string out of the callback.
            if (UTSNumber.isFinite(value)) value else 0
        } catch (e: Exception) {
            0
        } finally {
            retriever.release()
        }
        UTSAndroid.getDispatcher("main").async(fun(_: Any?) {
            callback(seconds)
        }, null)
    }, null)
}

// ==================== JS Wrapper Functions ====================

/**
 * getCover 的 JS 包装
 */
fun getCoverByJs(src: String, options: GetCoverOptionsJSONObject?, callback: UTSCallback) {
    val opts = if (options != null) {
        // Copies the three fields; a null object leaves getCover on all defaults.
        GetCoverOptions(options.time, options.quality, options.saveDir)
    } else {
        null
    }
    // 复用回调上缓存的 JS 函数，首次调用时创建
    getCover(src, opts, (callback.fnJS ?: run {
        // Stored on callback.fnJS the first time, so later calls with the same UTSCallback reuse
        // this Kotlin function.
        callback.fnJS = fun(cause: GetCoverResult) {
            callback.invoke(cause)
        }
        callback.fnJS
    }) as (result: GetCoverResult) -> Unit)
}

/**
 * clearCache 的 JS 包装
 */
fun clearCacheByJs(callback: UTSCallback) {
    // Same fnJS reuse as getCoverByJs, here wrapping ClearCacheResult.
    clearCache((callback.fnJS ?: run {
        callback.fnJS = fun(cause: ClearCacheResult) {
            callback.invoke(cause)
        }
        callback.fnJS
    }) as (result: ClearCacheResult) -> Unit)
}

/**
 * getMediaDuration 的 JS 包装
 */
fun getMediaDurationByJs(src: String, callback: UTSCallback) {
    // Same pattern, passing the duration in seconds to callback.invoke.
    getMediaDuration(src, (callback.fnJS ?: run {
        callback.fnJS = fun(cause: Number) {
            callback.invoke(cause)
        }
        callback.fnJS
    }) as (seconds: Number) -> Unit)
}
