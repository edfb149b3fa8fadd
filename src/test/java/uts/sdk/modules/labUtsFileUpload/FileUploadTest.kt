/*
 * Tests putFileByJs against a local HTTP server whose handler records each request's method,
 * Content-Type, Content-Length and body. The paths /stall, /hold and /fail make it block on a
 * latch or answer 500. Every upload's events go to the one callback registered in the field
 * initializer, and tests pick them by id. The latches let a test hold a request mid-way; the
 * @After method opens them before stopping the server so that no handler thread stays blocked.
 */
package uts.sdk.modules.labUtsFileUpload

import com.selmevan.app.PageCallback
import com.selmevan.app.startHost
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class FileUploadTest {
    private val host = startHost()
    /**
     * 300,000 bytes that count up modulo 256, checked byte for byte against the body the server
     * received.
     */
    private val file = File(host.filesDir, "upload.bin").apply { writeBytes(ByteArray(300_000) { it.toByte() }) }
    private val requests = CopyOnWriteArrayList<Pair<List<String?>, ByteArray>>()
    /**
     * Opened by the test to let a /stall request go on.
     */
    private val release = CountDownLatch(1)
    /**
     * Counted down once a /stall request has reached the server.
     */
    private val arrived = CountDownLatch(1)
    /**
     * Opened only in stop, so a /hold request waits until the test ends.
     */
    private val hold = CountDownLatch(1)
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange: HttpExchange ->
            if (exchange.requestURI.path == "/stall") arrived.countDown().also { release.await() }
            if (exchange.requestURI.path == "/hold") hold.await()
            val headers = exchange.requestHeaders
            // The body is read in full before the response, so the client's write completes.
            requests.add(listOf(exchange.requestMethod, headers.getFirst("Content-Type"), headers.getFirst("Content-Length")) to exchange.requestBody.readBytes())
            // /fail answers 500 and every other path 201; -1 sends no response body.
            exchange.sendResponseHeaders(if (exchange.requestURI.path == "/fail") 500 else 201, -1)
            exchange.close()
        }
        start()
    }
    private val url = "http://127.0.0.1:${server.address.port}"
    /**
     * Registered before any put, so no upload's first events can be missed.
     */
    private val events = PageCallback().also { onFileUploadEventByJs(it) }

    @After
    fun stop() {
        // Opening both latches first lets blocked handlers return, so stop(0) does not leave them
        // hanging.
        release.countDown()
        hold.countDown()
        server.stop(0)
    }

    /** Waits for the upload's last event: done or an error. */
    private fun last(id: String): FileUploadEvent {
        // Waits for the first done or error event of this id, then returns the latest event of
        // that id seen so far.
        events.awaitMatch { it is FileUploadEvent && it.id == id && (it.done == true || it.error != null) }
        return events.results.map { it as FileUploadEvent }.last { it.id == id }
    }

    @Test
    fun putsTheFileWithGrowingProgressThenDone() {
        putFileByJs("a", "$url/put", "file://" + file.absolutePath, "application/octet-stream")
        assertEquals(true, last("a").done)
        val progress = events.results.map { it as FileUploadEvent }.filter { it.loaded != null }
        // The progress values must already arrive in ascending order, end at the full 300,000 and
        // come in more than one event, each with the full total.
        assertEquals(progress.map { it.loaded!!.toLong() }.sorted(), progress.map { it.loaded!!.toLong() })
        assertEquals(300_000L, progress.last().loaded!!.toLong())
        assertTrue(progress.size > 1 && progress.all { it.total!!.toLong() == 300_000L })
        val (request, body) = requests.single()
        // The module must send a PUT with the given type and an exact Content-Length.
        assertEquals(listOf("PUT", "application/octet-stream", "300000"), request)
        assertArrayEquals(file.readBytes(), body)
    }

    @Test
    fun aStatusOutside2xxAndAMissingFileGiveErrors() {
        putFileByJs("fail", "$url/fail", file.absolutePath, "text/plain")
        // A 500 reply reaches the page as the event's status code.
        assertEquals(500, last("fail").statusCode)
        putFileByJs("missing", "$url/put", File(host.filesDir, "none").absolutePath, "text/plain")
        assertTrue(last("missing").error!!.startsWith("Upload failed."))
    }

    @Test
    fun cancelDuringAnUploadEndsIt() {
        // The request stalls at the server, so the upload is still running when cancelled.
        val big = File(host.filesDir, "big.bin").apply { writeBytes(ByteArray(32_000_000)) }
        putFileByJs("big", "$url/stall", big.absolutePath, "application/octet-stream")
        // Waits for the first event of any kind, so the upload has started before the cancel.
        events.await()
        cancelFileUploadByJs("big")
        assertEquals("Upload cancelled", last("big").error)
    }

    @Test
    fun cancelReachesAnUploadStartedAgainUnderTheSameIdWhileTheEarlierOneFinishes() {
        val big = File(host.filesDir, "big.bin").apply { writeBytes(ByteArray(32_000_000)) }
        // The first upload under the id is held at the server; arrived confirms its request got
        // there before the second starts.
        putFileByJs("same", "$url/stall", file.absolutePath, "application/octet-stream")
        arrived.await()
        putFileByJs("same", "$url/hold", big.absolutePath, "application/octet-stream")
        // An event with the big file's total shows the second upload under the same id is running.
        events.awaitMatch { (it as FileUploadEvent).total?.toLong() == 32_000_000L }
        release.countDown()
        // Opening the stall lets the first upload finish; its done event must appear before the
        // cancel.
        events.awaitMatch { (it as FileUploadEvent).done == true }
        Thread.sleep(200) // lets the earlier upload's cleanup run
        // The earlier upload's end must not have dropped the id, so this cancel must still reach
        // the second upload, held at /hold.
        cancelFileUploadByJs("same")
        assertEquals("Upload cancelled", (events.awaitMatch { (it as FileUploadEvent).error != null } as FileUploadEvent).error)
    }
}
