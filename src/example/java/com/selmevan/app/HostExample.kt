// The start: does the host app's part under Robolectric and calls every module's *ByJs entries as
// the app's pages would, answering each system screen itself with small files that it writes.
// Run it with: mvn -q test -Dtest=HostExample -Dsurefire.failIfNoSpecifiedTests=false
package com.selmevan.app

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.provider.MediaStore
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Status
import com.sun.net.httpserver.HttpServer
import io.dcloud.uts._uA
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import uts.sdk.modules.labUtsVideoCover.GetCoverOptionsJSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress

/** Prints each answer as the host hands it to the page. */
class PrintingCallback(private val label: String) : PageCallback() {
    /**
     * Prints before handing the answer on, so the line shows up even for entries the example never
     * awaits; the super call still stores the answer so await and awaitMatch can see it.
     */
    override fun invoke(vararg args: Any?): Any? {
        println("$label -> ${pageValue(args.firstOrNull())}")
        return super.invoke(*args)
    }
}

/**
 * JUnit makes a fresh instance for the test method under the Robolectric runner, so the field
 * initializers below already run inside the emulated app.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    /**
     * startHost registers the picker provider and builds the activity, whose onCreate makes it the
     * module runtime's activity; every entry below relies on that having happened first.
     */
    private val host = startHost()
    private val files = host.filesDir

    /**
     * Writes straight into the app's files folder, replacing any earlier file of that name.
     */
    private fun write(name: String, bytes: ByteArray) = File(files, name).apply { writeBytes(bytes) }

    /** Calls a module's entry with a page callback that prints each answer. */
    private fun call(label: String, entry: (PageCallback) -> Unit) = PrintingCallback(label).also(entry)

    @Test
    fun run() {
        val beach = PickerProvider.offer(host, "beach.jpg", ByteArray(1200) { 1 }, "image/jpeg")
        val sunset = PickerProvider.offer(host, "sunset.png", ByteArray(900) { 2 }, "image/png")
        // The screen's answer is given only after the entry has started it, since answer takes the
        // last started-for-result screen.
        call("labUtsPhotoPicker.pickImages") { uts.sdk.modules.labUtsPhotoPicker.pickImages(2, it) }.also {
            host.answer(Activity.RESULT_OK, Intent().apply {
                // A multi-item pick comes back as ClipData: the first uri creates it and the
                // second is added as a further item.
                clipData = ClipData.newRawUri("photos", beach).apply { addItem(ClipData.Item(sunset)) }
            })
        }.await()
        // A cancelled screen with no data, to print what the page gets when nothing is picked.
        call("labUtsPhotoPicker.pickImagesInto") { uts.sdk.modules.labUtsPhotoPicker.pickImagesInto(1, "_doc/photos", it) }
            .also { host.answer(Activity.RESULT_CANCELED, null) }.await()

        val video = ByteArray(4096) { 3 }
        // The decoder shadow keys metadata by content, so whatever copy the module makes of these
        // 4096 bytes still reports a video track and 4200 ms.
        ContentDecoderShadow.register(video,
            MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO to "yes", MediaMetadataRetriever.METADATA_KEY_DURATION to "4200")
        val holiday = PickerProvider.offer(host, "holiday.mp4", video, "video/mp4")
        call("labUtsVideoPicker.pickVideo") { uts.sdk.modules.labUtsVideoPicker.pickVideoByJs(it) }
            .also { host.answer(Activity.RESULT_OK, Intent().setData(holiday)) }.await()
        // Not awaited: its answer prints whenever the looper runs it, which may be during a later
        // step's wait.
        call("labUtsVideoPicker.prepareVideo") { uts.sdk.modules.labUtsVideoPicker.prepareVideoByJs("/sdcard/holiday.mp4", it) }

        val audio = ByteArray(2048) { 4 }
        ContentDecoderShadow.register(audio, MediaMetadataRetriever.METADATA_KEY_DURATION to "2500")
        val voice = PickerProvider.offer(host, "voice.m4a", audio, "audio/mp4")
        call("labUtsAudioPicker.pickAudio") { uts.sdk.modules.labUtsAudioPicker.pickAudioByJs(it) }
            .also { host.answer(Activity.RESULT_OK, Intent().setData(voice)) }.await()
        // wav(16000) is 16000 frames at 8000 frames a second, so 2 s in 32056 bytes; the
        // registered 2000 ms matches. The bytes are read back from disk so the key equals the file
        // exactly.
        val recording = write("recording.wav", wav(16000))
        ContentDecoderShadow.register(recording.readBytes(), MediaMetadataRetriever.METADATA_KEY_DURATION to "2000")
        // By the audio picker tests, a recording shorter than the limit comes back unchanged, so 2
        // s against 30 takes that path.
        call("labUtsAudioPicker.prepareRecording") {
            uts.sdk.modules.labUtsAudioPicker.prepareRecordingByJs(recording.absolutePath, 30, it)
        }.await()

        val clip = write("clip.mp4", video)
        // Robolectric's own shadow answers by path: a 32×18 frame at 1,000,000 µs, that is at 1 s,
        // and a 4200 ms duration for this exact path.
        ShadowMediaMetadataRetriever.addFrame(clip.absolutePath, 1_000_000, Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888))
        ShadowMediaMetadataRetriever.addMetadata(clip.absolutePath, MediaMetadataRetriever.METADATA_KEY_DURATION, "4200")
        call("labUtsVideoCover.getCover") {
            // time 1 asks for the one frame registered above.
            uts.sdk.modules.labUtsVideoCover.getCoverByJs(clip.absolutePath, GetCoverOptionsJSONObject().apply { time = 1; quality = 70 }, it)
        }.await()
        call("labUtsVideoCover.getCover (no frame at 3 s)") {
            uts.sdk.modules.labUtsVideoCover.getCoverByJs("file://" + clip.absolutePath, GetCoverOptionsJSONObject().apply { time = 3 }, it)
        }.await()
        call("labUtsVideoCover.getMediaDuration") { uts.sdk.modules.labUtsVideoCover.getMediaDurationByJs(clip.absolutePath, it) }.await()
        call("labUtsVideoCover.clearCache") { uts.sdk.modules.labUtsVideoCover.clearCacheByJs(it) }.await()

        // Each line is 18 bytes, so 12,000 of them make 216,000 bytes.
        val report = write("report.txt", "Quarterly figures\n".repeat(12_000).toByteArray())
        // Share answers before returning, so there is nothing to await; the chooser it started can
        // be read on the next line.
        call("labUtsFileExport.shareFile") { uts.sdk.modules.labUtsFileExport.shareFileByJs(report.absolutePath, "report.txt", "text/plain", it) }
        // The chooser wraps the send intent in its EXTRA_INTENT.
        println("  the chooser opened on: " + shadowOf(host).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java))
        val downloads = ByteArrayOutputStream()
        // The export's insert into Downloads gives back the collection uri plus /1, and the bytes
        // written to that item collect in this buffer.
        shadowOf(host.contentResolver).registerOutputStream(MediaStore.Downloads.EXTERNAL_CONTENT_URI.buildUpon().appendPath("1").build(), downloads)
        call("labUtsFileExport.exportFile") { uts.sdk.modules.labUtsFileExport.exportFileByJs(report.absolutePath, "report.txt", "text/plain", it) }.await()
        println("  Downloads received ${downloads.size()} bytes")

        // Port 0 lets the system pick a free port, read back below through server.address. The
        // handler reads the whole body before answering 200 with -1, which sends no response body.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/upload") { exchange ->
                exchange.requestBody.readBytes()
                exchange.sendResponseHeaders(200, -1)
                exchange.close()
            }
            start()
        }
        // The finally stops the server even when a wait fails, so its thread does not outlive the
        // example.
        try {
            // One event callback serves every upload, so it is registered before the first put and
            // events are told apart by id.
            val events = call("labUtsFileUpload event") { uts.sdk.modules.labUtsFileUpload.onFileUploadEventByJs(it) }
            val url = "http://127.0.0.1:${server.address.port}/upload"
            uts.sdk.modules.labUtsFileUpload.putFileByJs("report", url, "file://" + report.absolutePath, "text/plain")
            // Each result is cast to FileUploadEvent, as this callback only gets upload events.
            events.awaitMatch { (it as uts.sdk.modules.labUtsFileUpload.FileUploadEvent).done == true }
            uts.sdk.modules.labUtsFileUpload.putFileByJs("cancelled", url, report.absolutePath, "text/plain")
            // Cancels straight after starting, then waits for one more event past those already
            // seen, whichever it is.
            uts.sdk.modules.labUtsFileUpload.cancelFileUploadByJs("cancelled")
            events.await(events.results.size + 1)
        } finally {
            server.stop(0)
        }

        // Not awaited, as it answers only when a purchase update arrives.
        call("labUtsGoogleBilling.onPurchaseUpdated") { uts.sdk.modules.labUtsGoogleBilling.onPurchaseUpdatedByJs(it) }
        // With no Play Store under Robolectric, the billing tests expect each of these to answer
        // code 3, billing unavailable, after a looper run.
        call("labUtsGoogleBilling.initialize") { uts.sdk.modules.labUtsGoogleBilling.initializeByJs(it) }.await()
        call("labUtsGoogleBilling.queryProducts") {
            uts.sdk.modules.labUtsGoogleBilling.queryProductsByJs("subs", _uA("premium_monthly"), it)
        }.await()
        call("labUtsGoogleBilling.launchPurchase") {
            uts.sdk.modules.labUtsGoogleBilling.launchPurchaseByJs("premium_monthly", "subs", "", "account-1", "", "", it)
        }.await()
        call("labUtsGoogleBilling.queryOwnedPurchases") { uts.sdk.modules.labUtsGoogleBilling.queryOwnedPurchasesByJs("subs", it) }.await()

        // The StoreKit entries answer at once with the iOS-only error, so none is awaited.
        call("labUtsAppleBilling.initialize") { uts.sdk.modules.labUtsAppleBilling.initializeByJs(it) }
        call("labUtsAppleBilling.onTransactionUpdated") { uts.sdk.modules.labUtsAppleBilling.onTransactionUpdatedByJs(it) }
        call("labUtsAppleBilling.queryProducts") { uts.sdk.modules.labUtsAppleBilling.queryProductsByJs(_uA("premium"), it) }
        call("labUtsAppleBilling.purchase") { uts.sdk.modules.labUtsAppleBilling.purchaseByJs("premium", "token", it) }
        call("labUtsAppleBilling.syncPendingTransactions") { uts.sdk.modules.labUtsAppleBilling.syncPendingTransactionsByJs(it) }
        call("labUtsAppleBilling.readLocalEntitlements") { uts.sdk.modules.labUtsAppleBilling.readLocalEntitlementsByJs(it) }
        call("labUtsAppleBilling.finishTransaction") { uts.sdk.modules.labUtsAppleBilling.finishTransactionByJs("1000001", it) }
        call("labUtsAppleBilling.openManageSubscriptions") { uts.sdk.modules.labUtsAppleBilling.openManageSubscriptionsByJs(it) }

        // The account and a success status go in the extras under which the sign-in screen's
        // result carries them.
        val account = GoogleSignInAccount.zaa("1001", "example-id-token", "ada@example.com", "Ada", "Ada", "Lovelace",
            null, Long.MAX_VALUE / 2000, "1001", emptySet<com.google.android.gms.common.api.Scope>())
        call("labUtsGoogleSignin.signIn") { uts.sdk.modules.labUtsGoogleSignin.signInByJs("example.apps.googleusercontent.com", it) }.also {
            host.answer(Activity.RESULT_OK, Intent()
                .putExtra("googleSignInAccount", account)
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS))
        }.await()
    }
}
