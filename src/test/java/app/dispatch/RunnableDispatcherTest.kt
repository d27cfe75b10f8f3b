package app.dispatch

import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Process
import androidx.activity.n_2
import androidx.activity.q_2
import androidx.appcompat.widget.s2_2
import androidx.appcompat.widget.y_2
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.fragment.app.m0_2
import androidx.lifecycle.f0_2
import androidx.lifecycle.m_2
import camera.*
import com.google.firebase.installations.FirebaseInstallations
import core.*
import effects.EffectTask
import emoji.*
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformViewsController
import metadata.MetadataList
import metrics.DataHolder
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowTrace
import persistence.EventStoreConfig
import persistence.SQLiteEventStore
import priority.Priority
import processing.*
import scheduling.WorkInitializer
import scheduling.WorkScheduler
import transport.TransportContext
import video.StreamTask
import work.WorkItem
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RunnableDispatcherTest {
    private val context = RuntimeEnvironment.getApplication()
    private val cameraManager = context.getSystemService(CameraManager::class.java)!!

    private fun run(target: Any, kind: Int) = RunnableDispatcher(target, kind).run()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun addCamera() = shadowOf(cameraManager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
    private fun newController() = CameraController(cameraManager, "0", Handler(Looper.getMainLooper()))
    private fun logged(text: String) = ShadowLog.getLogsForTag("CameraController").any { it.msg.endsWith(text) }

    @Test
    fun oneCallDelegations() {
        var ran = 0
        run(WorkItem { ran++ }, 1)
        run(DeferredAction { ran++ }, 17)
        run(DeferredCleanup { ran++ }, 18)
        run(PlatformViewsController().apply { pendingOverlays += Runnable { ran++ } }, 13)
        val host = m0_2()
        run(host, 2)
        assertEquals(1, host.menuInvalidations)

        // Fully drawn is reported only with no reporter left, then its callbacks run once.
        val drawn = q_2 { ran += 10 }.apply { reporterCount = 1; reportPosted = true; callbacks += { ran++ } }
        run(drawn, 4)
        assertFalse(drawn.reportPosted)
        drawn.reporterCount = 0
        run(drawn, 4)
        assertTrue(drawn.callbacks.isEmpty())

        val pending = androidx.concurrent.futures.n_2()
        pending.addListener({ ran++ }, Runnable::run)
        run(pending, 8)
        assertTrue(pending.isCancelled)
        assertEquals(16, ran)
        val resolved = androidx.concurrent.futures.n_2().apply { set("done") }
        run(resolved, 8)
        assertFalse(resolved.isCancelled)

        val installations = FirebaseInstallations()
        run(installations, 10)
        assertNotNull(installations.installationId)

        run(y_2(), 14)
        assertThrows(ClassCastException::class.java) { run(Any(), 14) }

        val handle = SurfaceOutputHandle()
        val closed = CallbackToFutureAdapter.getFuture<Any?> { handle.closeCompleter = it; "close" }
        run(handle, 15)
        assertTrue(handle.closed && closed.isDone)
        assertNull(closed.get())

        val started = CountDownLatch(1)
        run(StreamTask { started.countDown() }, 26)
        assertTrue(started.await(5, TimeUnit.SECONDS))
    }

    @Test
    fun cameraOpenCloseTasks() {
        val controller = newController()
        controller.tryOpen(false)
        run(ReopenTask(controller), 6)
        assertEquals(4, controller.state)
        addCamera()
        run(ReopenTask(controller), 6)
        run(CloseTimeoutTask(controller), 7)
        assertEquals(8, controller.state)
        idle()
        assertEquals(9, controller.state)
        run(ReopenTask(controller), 6)
        run(CloseTimeoutTask(controller), 7)
        assertEquals(5, controller.state)
        run(controller, 22)
        assertEquals(3, controller.state)
        assertTrue(logged("OpenCameraConfigAndClose is done, state: CLOSING"))

        controller.tryOpen(false)
        idle()
        val device = controller.device!!
        run(device, 23)
        assertThrows(IllegalStateException::class.java) { device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW) }
        val session = CaptureSession(controller)
        run(CameraSessionHolder(session), 25)
        assertTrue(session.released)
        run(CloseTimeoutTask(controller), 7)
        controller.configAndClosePending = true
        assertThrows(IllegalStateException::class.java) { run(controller, 22) }
        assertFalse(controller.configAndClosePending)
        assertEquals(5, controller.state)
    }

    @Test
    fun cameraReopenAfterError() {
        addCamera() // there before the controller, so never reported available to it
        val controller = newController()
        controller.tryForceOpen(false)
        idle()
        run(controller, 22)
        assertTrue(logged("OpenCameraConfigAndClose finished while in state: OPENED"))
        controller.stateCallback.onError(controller.device!!, CameraDevice.StateCallback.ERROR_CAMERA_IN_USE)
        run(controller, 22)
        assertTrue(logged("OpenCameraConfigAndClose in error: ERROR_CAMERA_IN_USE"))
        assertEquals(7, controller.state)
        val reopen = controller.stateCallback.pendingReopen!!
        run(reopen, 24)
        assertEquals(8, controller.state)
        idle()
        assertThrows(IllegalStateException::class.java) { run(reopen, 24) }
        controller.stateCallback.onError(controller.device!!, CameraDevice.StateCallback.ERROR_CAMERA_DEVICE)
        val retry = controller.stateCallback.pendingReopen!!
        run(retry, 24)
        assertEquals(4, controller.state)
        retry.cancel()
        run(retry, 24)
        assertEquals(4, controller.state)
    }

    @Test
    fun closesSessionsInOrder() {
        val closed = ArrayList<SessionCallback>()
        class Session : SessionCallback {
            override fun onClosed(session: SessionCallback) { closed += session }
        }
        val a = Session()
        val b = Session()
        run(linkedSetOf(a, b), 28)
        assertEquals(listOf(a, b), closed)
    }

    @Test
    fun flushesPendingRequestsAsOneBurst() {
        val bursts = ArrayList<List<Any>>()
        val batcher = RequestBatcher { bursts += it }
        run(batcher, 27)
        batcher.pending.addAll(listOf("r1", "r2"))
        run(batcher, 27)
        assertEquals(listOf(listOf("r1", "r2")), bursts)
        assertTrue(batcher.pending.isEmpty())
        val failing = RequestBatcher { throw IllegalStateException("session closed") }
        failing.pending.add("r3")
        assertThrows(IllegalStateException::class.java) { run(failing, 27) }
        assertTrue(failing.pending.isEmpty())
    }

    @Test
    fun abortsCurrentRequestOnMainThread() {
        val request = CaptureRequest(1)
        val holder = ProcessorHolder(CaptureProcessor().apply { currentRequest = request })
        var error: Throwable? = null
        Thread { error = runCatching { run(holder, 0) }.exceptionOrNull() }.apply { start(); join() }
        assertTrue(error is IllegalStateException && !request.state.aborted)
        run(holder, 0)
        assertTrue(request.state.aborted)
        val completed = CaptureRequest(2).apply { state.completed = true }
        run(ProcessorHolder(CaptureProcessor().apply { currentRequest = completed }), 0)
        assertFalse(completed.state.aborted)
        run(ProcessorHolder(CaptureProcessor()), 0)
    }

    @Test
    fun invalidatesPendingOutputs() {
        val outputs = OutputMap().apply { put("k1", ProcessingOutput()); put("k2", ProcessingOutput()) }
        run(CaptureProcessor().apply { pendingOutputs = outputs }, 21)
        val builderOutputs = OutputMap().apply { put("k1", ProcessingOutput()) }
        run(s2_2().apply { O = builderOutputs }, 19)
        assertTrue((outputs.values + builderOutputs.values).all { it.isInvalidated })
        run(CaptureProcessor(), 21)
        run(s2_2(), 19)
        assertThrows(ClassCastException::class.java) { run(s2_2().apply { O = Priority.DEFAULT }, 19) }
    }

    @Test
    fun releasedTasksFreeTheirOutputs() {
        val surface = SurfaceOutputHandle()
        run(EffectTask(listOf(surface)), 20)
        val output = ProcessingOutput()
        run(ProcessingTask(OutputMap().apply { put("k", output) }), 16)
        assertTrue(surface.closed && output.isInvalidated)
    }

    private class Recorder : LoadCallback {
        var loaded: DataHolder? = null; var failure: Throwable? = null
        override fun onLoaded(repo: DataHolder) { loaded = repo }
        override fun onFailed(error: Throwable?) { failure = error }
    }

    // An OpenType file with one table, 'meta', whose one data map 'Emji' holds [emoji].
    private fun fontFile(tableTag: String, emoji: ByteArray): File {
        val bytes = ByteBuffer.allocate(56 + emoji.size)
            .putInt(0x10000).putShort(1).putShort(0).putInt(0)
            .put(tableTag.toByteArray()).putInt(0).putInt(28).putInt(28 + emoji.size)
            .putInt(1).putInt(0).putInt(0).putInt(1)
            .put("Emji".toByteArray()).putInt(28).putInt(emoji.size)
            .put(emoji).array()
        return File.createTempFile("emoji", ".ttf").apply { deleteOnExit(); writeBytes(bytes) }
    }

    private fun load(file: File, resultCode: Int = 0): Recorder {
        val recorder = Recorder()
        val loader = FontLoader(context, { listOf(FontInfo(Uri.fromFile(file), resultCode)) }, recorder)
        run(loader, 9)
        assertNull(loader.callback)
        assertTrue(ShadowTrace.getCurrentSections().isEmpty())
        return recorder
    }

    @Test
    fun loadsEmojiFont() {
        val emoji = byteArrayOf(7, 8, 9)
        val loaded = load(fontFile("meta", emoji)).loaded!!
        assertNotNull(loaded.typeface)
        assertEquals(MetadataList(ByteBuffer.wrap(emoji)), loaded.metadata)

        assertEquals("fetchFonts result is not OK. (1)", load(fontFile("meta", emoji), 1).failure?.message)
        assertEquals("Unable to open file.", load(File("/missing.ttf")).failure?.message)
        assertTrue(load(fontFile("glyf", emoji)).failure is IOException)

        // A callback cleared during the fetch is not told; without one, nothing is fetched.
        var fetches = 0
        val recorder = Recorder()
        lateinit var loader: FontLoader
        loader = FontLoader(context, { fetches++; loader.callback = null; emptyList() }, recorder)
        run(loader, 9)
        run(loader, 9)
        assertEquals(1, fetches)
        assertTrue(recorder.loaded == null && recorder.failure == null)
    }

    @Test
    fun runsWithAudioPriority() {
        var seen = 0
        run(Runnable { seen = Process.getThreadPriority(Process.myTid()) }, 11)
        assertThrows(IllegalStateException::class.java) { run(Runnable { error("failed") }, 11) }
        assertEquals(listOf(-16, -16), listOf(seen, Process.getThreadPriority(Process.myTid())))
    }

    private fun lifecycleEvents(resumed: Int, started: Int, pauseSent: Boolean): List<m_2> {
        val events = ArrayList<m_2>()
        val owner = f0_2().apply { M = resumed; L = started; N = pauseSent; Q.observers += { events += it } }
        run(owner, 5)
        assertEquals(m_2.ON_STOP in events, owner.O)
        return events
    }

    @Test
    fun dispatchesPauseAndStop() {
        assertEquals(listOf(m_2.ON_PAUSE, m_2.ON_STOP), lifecycleEvents(0, 0, false))
        assertEquals(listOf(m_2.ON_PAUSE), lifecycleEvents(0, 1, false))
        assertEquals(listOf(m_2.ON_STOP), lifecycleEvents(1, 0, true))
        assertEquals(emptyList<m_2>(), lifecycleEvents(1, 0, false))
    }

    @Test
    fun runsFrameRunnableOnce() {
        var ran = 0
        val task = n_2().apply { M = Runnable { ran++ } }
        run(task, 3)
        run(task, 3)
        assertEquals(1, ran)
        assertNull(task.M)
    }

    @Test
    fun schedulesStoredContextsOnce() {
        val store = SQLiteEventStore(context, { 0L }, EventStoreConfig(), null)
        val db = store.openDatabase()
        db.execSQL("INSERT INTO transport_contexts VALUES (1,?,0,NULL), (2,?,1,NULL)", arrayOf("cct", "gcs"))
        db.execSQL("INSERT INTO events (context_id, transport_name, timestamp_ms) VALUES (1,?,0), (1,?,0)", arrayOf("t", "t"))
        val initializer = WorkInitializer(store, WorkScheduler(), store)
        run(initializer, 12)
        assertEquals(mapOf(TransportContext("cct", Priority.DEFAULT, null) to 1), initializer.workScheduler.scheduled)
    }

    @Test
    fun otherKindsAnswerNotImplemented() {
        var notImplemented = 0
        val result = object : MethodChannel.Result {
            override fun success(result: Any?) = fail()
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = fail()
            override fun notImplemented() { notImplemented++ }
        }
        run(result, 29)
        run(result, -1)
        assertEquals(2, notImplemented)
    }
}
