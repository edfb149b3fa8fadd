// Stand-in for the host app runtime (io.dcloud.uts.UTSAndroid, not served by any registry): the
// parts of the host that the modules call. The host's activity sets itself with setUniActivity and
// hands on each activity result with dispatchActivityResult.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/** Runs tasks on one of the host's threads. */
class UTSTaskDispatcher(private val executor: Executor) {
    fun async(task: (Any?) -> Unit) {
        async(task, null)
    }

    fun async(task: (Any?) -> Unit, param: Any?) {
        executor.execute { task(param) }
    }
}

object UTSAndroid {
    private var activity: Activity? = null
    private val activityResultListeners = CopyOnWriteArrayList<(Int, Int, Intent?) -> Unit>()
    // A pool, so that a cancel is not queued behind a running upload.
    private val ioDispatcher = UTSTaskDispatcher(Executors.newCachedThreadPool { task ->
        Thread(task, "uts-io").apply { isDaemon = true }
    })
    private val mainDispatcher = UTSTaskDispatcher { task -> Handler(Looper.getMainLooper()).post(task) }

    val uniActivity: Activity?
        @JvmName("uniActivity") get() = activity

    fun getUniActivity(): Activity? = activity

    fun setUniActivity(activity: Activity?) {
        this.activity = activity
    }

    fun getAppContext(): Context? = activity?.applicationContext

    /** "io" runs on background threads; any other name runs on the main looper. */
    fun getDispatcher(name: String): UTSTaskDispatcher = if (name == "io") ioDispatcher else mainDispatcher

    fun onAppActivityResult(listener: (requestCode: Int, resultCode: Int, data: Intent?) -> Unit) {
        activityResultListeners.add(listener)
    }

    fun dispatchActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        activityResultListeners.forEach { listener -> listener(requestCode, resultCode, data) }
    }

    /** The content uri under which the host's file provider serves the file. */
    fun getFileProviderUri(file: File): Uri = Uri.Builder()
        .scheme("content")
        .authority(getAppContext()!!.packageName + ".dc.fileprovider")
        .encodedPath(file.absolutePath)
        .build()

    private fun isGranted(context: Context, permission: String): Boolean =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    fun checkSystemPermissionGranted(context: Context, permissions: UTSArray<String>): Boolean =
        permissions.all { isGranted(context, it) }

    /** Shows no dialog: answers with the permissions' current grants. */
    fun requestSystemPermission(
        context: Context,
        permissions: UTSArray<String>,
        success: (allRight: Boolean, granted: UTSArray<String>) -> Unit,
        failure: (doNotAskAgain: Boolean, denied: UTSArray<String>) -> Unit
    ) {
        val denied = UTSArray<String>()
        val granted = UTSArray<String>()
        permissions.forEach { permission ->
            if (isGranted(context, permission)) granted.push(permission) else denied.push(permission)
        }
        if (denied.isEmpty()) success(true, granted) else failure(false, denied)
    }

    /** A path starting with "_" ("_doc/a.mp4") lies under the app's files folder ("doc/a.mp4"). */
    fun convert2AbsFullPath(path: String): String = File(getAppContext()!!.filesDir, path.removePrefix("_")).absolutePath
}
