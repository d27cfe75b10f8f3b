/*
 * Checks RunnableDispatcher, which pairs a target with an integer kind and, on run(), performs the
 * single action that kind selects on that target. The `run` helper builds the dispatcher, runs it
 * on the calling thread and returns the target, so each assertion reads the target's state
 * straight afterwards or dispatches again on it. Tests are grouped by area: one-call delegations,
 * a camera controller's state transitions, capture and processing cleanup, font loading, lifecycle
 * dispatch and work scheduling. Camera state numbers are set directly and read back, so each tuple
 * in the camera test is a before/after pair for one kind.
 */
package app.dispatch

import android.hardware.camera2.*
import android.net.Uri
import android.os.*
import androidx.activity.*
import androidx.appcompat.widget.*
import androidx.concurrent.futures.ResolvableFuture
import androidx.fragment.app.*
import androidx.lifecycle.*
import camera.*
import com.google.firebase.installations.*
import core.*
import effects.*
import emoji.*
import io.flutter.plugin.common.*
import io.flutter.plugin.platform.*
import metadata.*
import metrics.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.*
import persistence.*
import priority.*
import processing.*
import scheduling.*
import transport.*
import video.*
import work.*
import java.io.*
import java.nio.*

@RunWith(RobolectricTestRunner::class)
class RunnableDispatcherTest {
    private val context = RuntimeEnvironment.getApplication()

    // Runs synchronously, so every effect has happened by the time the target comes back.
    private fun <T : Any> run(target: T, kind: Int) = target.also { RunnableDispatcher(it, kind).run() }

    @Test
    fun oneCallDelegations() {
        // Counts each callback that should fire; the expected total of eight is one per callback
        // below, with the double dispatch counting once.
        var ran = 0
        run(object : MethodChannel.Result { // any other kind
            override fun success(result: Any?) = fail()
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = fail()
            override fun notImplemented() { ran++ }
        }, 29)
        run(WorkItem { ran++ }, 1)
        run(DeferredAction { ran++ }, 17)
        run(DeferredCleanup { ran++ }, 18)
        run(PlatformViewsController().apply { pendingOverlays += Runnable { ran++ } }, 13)
        run(q_2 { ran++ }, 4)
        // Kind 11 raises the running thread to audio priority before running the Runnable, which
        // is checked from inside it.
        run(Runnable { ran++; assertEquals(Process.THREAD_PRIORITY_AUDIO, Process.getThreadPriority(Process.myTid())) }, 11)
        assertNull(run(run(n_2().apply { M = Runnable { ran++ } }, 3), 3).M) // runs once
        assertEquals(8, ran)
        // Kind 8 cancels the future, 2 invalidates the menu once, 10 fills in the installation id
        // and 15 closes the surface.
        assertTrue(run(ResolvableFuture.create<Any?>(), 8).isCancelled)
        assertEquals(1, run(m0_2(), 2).menuInvalidations)
        assertNotNull(run(FirebaseInstallations(), 10).installationId)
        assertTrue(run(SurfaceOutputHandle(), 15).closed)
        run(y_2(), 14)
        assertThrows(IllegalThreadStateException::class.java) { run(StreamTask {}, 26).start() } // started
    }

    @Test
    fun cameraTasks() {
        val manager = context.getSystemService(CameraManager::class.java)!!
        // Each controller gets its own state callback; the helper below sets state and error code
        // directly, runs one kind and returns the resulting state.
        fun controller() = CameraController(manager, "0", Handler(Looper.getMainLooper()))
        fun CameraController.stateAfter(kind: Int, state: Int, inUse: Boolean = false): Int {
            this.state = state
            errorCode = if (inUse) CameraDevice.StateCallback.ERROR_CAMERA_IN_USE else 0
            // Kinds 6 and 7 go through task wrappers, 24 through the state callback's scheduled
            // reopen, and any other kind is dispatched on the controller itself.
            run(when (kind) { 6 -> ReopenTask(this); 7 -> CloseTimeoutTask(this); 24 -> ScheduledReopen(stateCallback); else -> this }, kind)
            return this.state
        }
        val open = controller()
        // Registers camera "0" only after `open` exists, so the two controllers see different
        // camera availability.
        Shadows.shadowOf(manager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        val unavailable = controller() // added too late for it to see
        // ReopenTask (kind 6) leaves 3 unchanged and moves 4 to 8; CloseTimeoutTask (kind 7)
        // leaves 8 and moves 9 to 5.
        assertEquals(listOf(3, 8, 8, 5), listOf(open.stateAfter(6, 3), open.stateAfter(6, 4), open.stateAfter(7, 8), open.stateAfter(7, 9)))
        // Kind 22 on the controller maps 2 to 1, 7 to 4 and keeps 9; with camera-in-use it keeps 7
        // and instead leaves a reopen pending, checked next.
        assertEquals(listOf(1, 4, 9, 7), listOf(unavailable.stateAfter(22, 2), unavailable.stateAfter(22, 7), unavailable.stateAfter(22, 9), unavailable.stateAfter(22, 7, inUse = true)))
        assertNotNull(unavailable.stateCallback.pendingReopen)
        // The scheduled reopen moves 7 (in use) to 8 and 6 to 4, throws for 9, and does nothing
        // once cancelled.
        assertEquals(listOf(8, 4), listOf(unavailable.stateAfter(24, 7, inUse = true), unavailable.stateAfter(24, 6)))
        assertThrows(IllegalStateException::class.java) { unavailable.stateAfter(24, 9) }
        run(ScheduledReopen(unavailable.stateCallback).apply { cancel() }, 24)
        // Released sessions block the close.
        val sessions = List(2) { run(CameraSessionHolder(CaptureSession(unavailable)), 25).session }
        // With two sessions still held, a pending config-and-close makes kind 22 throw from state
        // 5 and clears the flag; after kind 28 releases the session set, the same call moves 5 to
        // 3.
        unavailable.configAndClosePending = true
        assertThrows(IllegalStateException::class.java) { unavailable.stateAfter(22, 5) }
        assertFalse(unavailable.configAndClosePending)
        run(LinkedHashSet(sessions), 28)
        assertEquals(3, unavailable.stateAfter(22, 5))
        ShadowLooper.idleMainLooper() // opens the device
        // Kind 23 closes the opened device, so creating a request on it afterwards throws.
        assertThrows(IllegalStateException::class.java) { run(unavailable.device!!, 23).createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW) }

        val bursts = ArrayList<List<Any>>()
        // The callback records a burst and then throws. The first run, with nothing pending, never
        // calls it; the second hands both pending requests over as one burst, clears the pending
        // list and lets the exception through.
        val batcher = run(RequestBatcher { bursts += it; error("closed") }, 27)
        batcher.pending.addAll(listOf("r1", "r2"))
        assertThrows(IllegalStateException::class.java) { run(batcher, 27) }
        assertEquals(listOf(listOf("r1", "r2")), bursts)
        assertTrue(batcher.pending.isEmpty())
    }

    @Test
    fun captureAndProcessingTasks() {
        fun abort(request: CaptureRequest?) = run(ProcessorHolder(CaptureProcessor().apply { currentRequest = request }), 0)
        val request = CaptureRequest(1)
        var error: Throwable? = null
        // Kind 0 from another thread is fine with no request but throws for a real one without
        // aborting it; on the test's own thread the same call marks the request aborted.
        Thread { abort(null); error = runCatching { abort(request) }.exceptionOrNull() }.apply { start(); join() }
        assertTrue(error is IllegalStateException && !request.state.aborted)
        abort(request)
        assertTrue(request.state.aborted)

        val outputs = List(4) { ProcessingOutput() }
        // Each output maps to itself, so invalidating through either keys or values reaches the
        // same objects.
        fun map(vararg o: ProcessingOutput) = OutputMap().apply { o.forEach { put(it, it) } }
        run(CaptureProcessor().apply { pendingOutputs = map(outputs[0], outputs[1]) }, 21)
        run(s2_2().apply { O = map(outputs[2]) }, 19)
        assertThrows(ClassCastException::class.java) { run(s2_2().apply { O = Priority.DEFAULT }, 19) }
        val surface = SurfaceOutputHandle()
        run(EffectTask(listOf(surface)), 20)
        run(ProcessingTask(map(outputs[3])), 16)
        // Kinds 21, 19, 20 and 16 together must close the surface and invalidate all four outputs.
        assertTrue(surface.closed && outputs.all { it.isInvalidated })
    }

    // Each path cleans up and ends its traces.
    private fun load(fetch: (FontLoader) -> List<FontInfo>): Any? {
        // Ends up holding either the loaded metadata or the failure passed to onFailed.
        var result: Any? = null
        // Declared before assignment so the fetch lambda can hand the finished loader to `fetch`.
        lateinit var loader: FontLoader
        loader = FontLoader(context, { fetch(loader) }, object : LoadCallback {
            override fun onLoaded(repo: DataHolder) { result = repo.metadata }
            override fun onFailed(error: Throwable?) { result = error }
        })
        // Kind 9 runs the whole load synchronously, so the callback has fired (or been skipped) by
        // the next line.
        run(loader, 9)
        assertNull(loader.callback)
        assertTrue(ShadowTrace.getCurrentSections().isEmpty())
        return result
    }

    // Fetches a single font for the file's URI; a non-zero code is reported as a failed fetch
    // before the file is opened.
    private fun load(file: File, code: Int = 0) = load { listOf(FontInfo(Uri.fromFile(file), code)) }

    @Test
    fun loadsEmojiFont() {
        // OpenType: 1 table (at 28) with 1 data map, 'Emji', of 3 bytes at 28 + 28.
        val emoji = byteArrayOf(7, 8, 9)
        fun font(table: String) = File(context.filesDir, table).apply {
            writeBytes(ByteBuffer.allocate(59).putShort(4, 1).put(12, table.toByteArray()).putInt(20, 28).putInt(40, 1)
                .put(44, "Emji".toByteArray()).putInt(48, 28).putInt(52, 3).put(56, emoji).array())
        }
        // A font whose table is tagged "meta" yields the emoji bytes as metadata; code 1, a
        // missing file and a font with only a "glyf" table each fail with the messages or type
        // shown.
        assertEquals(MetadataList(ByteBuffer.wrap(emoji)), load(font("meta")))
        assertEquals("fetchFonts result is not OK. (1)", (load(File(""), 1) as Throwable).message)
        assertEquals("Unable to open file.", (load(File("/missing")) as Throwable).message)
        assertTrue(load(font("glyf")) is IOException)

        // Cleared mid-fetch: not told; a rerun fetches nothing.
        var fetches = 0
        // The fetch clears the callback and dispatches again, so the outer load reports nothing
        // and the nested run must not fetch a second time.
        assertNull(load { fetches++; it.callback = null; run(it, 9); emptyList() })
        assertEquals(1, fetches)
    }

    @Test
    fun dispatchesPauseAndStop() {
        fun events(resumed: Int, started: Int, paused: Boolean) = ArrayList<Lifecycle.Event>().also { events ->
            val owner = run(f0_2().apply { M = resumed; L = started; N = paused; Q.observers += { events += it } }, 5)
            assertEquals(Lifecycle.Event.ON_STOP in events, owner.O)
        }
        // The four argument combinations give pause then stop, pause only, stop only and nothing
        // at all.
        assertEquals(listOf(Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_STOP), events(0, 0, false))
        assertEquals(listOf(Lifecycle.Event.ON_PAUSE), events(0, 1, false))
        assertEquals(listOf(Lifecycle.Event.ON_STOP), events(1, 0, true))
        assertTrue(events(1, 0, false).isEmpty())
    }

    @Test
    fun schedulesStoredContextsOnce() {
        // Separate store with default config and a constant clock of 0.
        val store = SQLiteEventStore(context, { 0L }, EventStoreConfig(), null)
        store.openDatabase().apply {
            execSQL("INSERT INTO transport_contexts VALUES (?,?,?,NULL), (?,?,?,NULL)", arrayOf(1, "cct", 0, 2, "gcs", 1))
            execSQL("INSERT INTO events (context_id, transport_name, timestamp_ms) VALUES (?,?,?), (?,?,?)", arrayOf(1, "t", 0, 1, "t", 0))
        }
        // Kind 12 schedules each stored context that has events once; "gcs" has none, so only
        // "cct" appears, with one attempt.
        val initializer = run(WorkInitializer(store, WorkScheduler(), store), 12)
        assertEquals(mapOf(TransportContext("cct", Priority.DEFAULT, null) to 1), initializer.workScheduler.scheduled)
    }
}
