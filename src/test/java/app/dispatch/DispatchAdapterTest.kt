package app.dispatch

import android.database.DatabaseUtils
import android.database.sqlite.SQLiteException
import android.graphics.Rect
import android.media.Image
import android.view.*
import androidx.concurrent.futures.CallbackToFutureAdapter
import app.core.ImageReaderProxy
import app.util2.CameraImage
import camera.*
import com.google.android.gms.tasks.*
import com.google.firebase.crashlytics.internal.*
import com.google.firebase.crashlytics.internal.common.SessionReportingCoordinator
import com.google.firebase.remoteconfig.interop.FirebaseRemoteConfigInterop
import com.google.firebase.remoteconfig.internal.*
import com.google.firebase.sessions.*
import imagewriter.*
import io.flutter.embedding.android.KeyboardManager.Responder.OnKeyEventHandledCallback
import io.flutter.plugins.firebase.core.GeneratedAndroidFirebaseCore.*
import location.LocationCallback
import metrics.ClientMetrics
import metrics.ClientMetrics.LogSourceMetrics
import metrics.DropReason.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.ShadowLog
import persistence.*
import priority.Priority
import processing.*
import scheduling.*
import tasks.BoundRunnable
import transport.TransportContext
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class DispatchAdapterTest {
    private val app = RuntimeEnvironment.getApplication()
    private var now = 0L
    private val store = SQLiteEventStore(app, { now }, EventStoreConfig(30000), null)
    private val e = Exception("x")
    private val done: Task<Any?> = Tasks.forResult(null)

    private fun sql(statement: String, vararg args: Any?) = store.openDatabase().execSQL(statement, args)
    private fun long(query: String) = DatabaseUtils.longForQuery(store.openDatabase(), query, null)
    private fun future(target: Any, kind: Int) = CallbackToFutureAdapter.getFuture(DispatchAdapter(target, kind))
    private fun failure(block: () -> Unit): Exception = try { block(); throw AssertionError() } catch (e: Exception) { e }
    private fun reader(next: () -> CameraImage?) = object : ImageReaderProxy {
        override fun acquireLatestImage() = next()
        override fun acquireNextImage() = next()
    }

    private class Frame(val image: Image?) : CameraImage {
        override fun getImageInfo() = error("unused")
        override fun getImageWidth() = 0
        override fun getImageHeight() = 0
        override fun getPlanes() = emptyArray<CameraImage.PlaneProxy>()
        override fun getCropRect() = Rect()
        override fun setCropRect(rect: Rect?) {}
        override fun toMediaImage() = image
        override fun close() {}
    }

    private class FakeImage : Image() {
        var stamp = 0L
        override fun getFormat() = 0
        override fun getWidth() = 0
        override fun getHeight() = 0
        override fun getTimestamp() = stamp
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes() = emptyArray<Plane>()
        override fun close() {}
        override fun setTimestamp(timestamp: Long) { stamp = timestamp }
    }

    class Plain
    class Boom { init { throw IllegalStateException() } }
    class Hidden private constructor()
    abstract class Abstract
    class Point(val x: Int) { val constructed = true }

    @Test fun processorGetsLatestFrameOrAcquireFailure() {
        val processor = CaptureProcessor()
        val request = CaptureRequest(7).also { processor.currentRequest = it }
        val listener = DispatchAdapter(processor, 0)
        val frame = Frame(null)
        listener.onImageAvailable(reader { frame })
        assertSame(frame, request.image)
        listener.onImageAvailable(reader { null })
        val error = request.error!!
        assertEquals(7, error.requestId)
        assertEquals("Failed to acquire latest image", error.exception.message)
        assertNull(error.exception.cause)
        val thrown = IllegalStateException()
        listener.onImageAvailable(reader { throw thrown })
        assertSame(thrown, request.error!!.exception.cause)
        processor.currentRequest = null
        listener.onImageAvailable(reader { null })
    }

    @Test fun forwarderQueuesFramesRestampedUnlessClosed() {
        val queued = ArrayList<Image>()
        val sink = ImageSink { queued.add(it) }
        fun forward(forwarder: ImageForwarder, frame: Frame?) = DispatchAdapter(forwarder, 1).onImageAvailable(reader { frame })
        val stamped = FakeImage()
        val kept = FakeImage()
        forward(ImageForwarder(sink, true, 123), Frame(stamped))
        forward(ImageForwarder(sink, true, -1), Frame(kept))
        forward(ImageForwarder(sink, false, 5), Frame(kept))
        forward(ImageForwarder(sink, true, 5), Frame(null))
        forward(ImageForwarder(sink, true, 5), null)
        val closed = ImageForwarder(sink, false, 0).also { it.close() }
        DispatchAdapter(closed, 1).onImageAvailable(reader { throw AssertionError() })
        assertEquals(123L, stamped.timestamp)
        assertEquals(0L, kept.timestamp)
        assertEquals(listOf(stamped, kept, kept), queued)
    }

    @Test fun applyEncodesSessionEvent() {
        val bytes = DispatchAdapter(EventGDTLogger(), 3).apply(SessionEvent("start", "s1")) as ByteArray
        assertEquals("{\"eventType\":\"start\",\"sessionId\":\"s1\"}", String(bytes))
    }

    @Test fun metricsUploadClearsDropsAndStampsTime() {
        sql("INSERT INTO log_event_dropped VALUES (?,?,?), (?,?,?)", "a", 1, 3, "b", 2, 4)
        now = 5000
        val upload = DispatchAdapter(MetricsUploadTask(store), 13)
        assertNull(upload.runInTransaction())
        assertEquals(0L, long("SELECT COUNT(*) FROM log_event_dropped"))
        assertEquals(5000L, long("SELECT last_metrics_upload_ms FROM global_log_event_state"))
        sql("INSERT INTO log_event_dropped VALUES (?,?,?)", "a", 1, 3)
        sql("DROP TABLE global_log_event_state")
        assertTrue(failure { upload.runInTransaction() } is SQLiteException)
        assertEquals(1L, long("SELECT COUNT(*) FROM log_event_dropped"))
    }

    @Test fun metricsReadGroupsDropsBySource() {
        val read = DispatchAdapter(store, 14)
        assertEquals(listOf<Any>(), (read.runInTransaction() as ClientMetrics).entries)
        sql("INSERT INTO log_event_dropped VALUES (?,?,?), (?,?,?), (?,?,?)", "a", 1, 3, "a", 2, 4, "b", 1, 5)
        now = 9000
        val metrics = read.runInTransaction() as ClientMetrics
        val a = LogSourceMetrics("a", listOf(MESSAGE_TOO_OLD to 3L, CACHE_FULL to 4L))
        assertEquals(setOf(a, LogSourceMetrics("b", listOf(MESSAGE_TOO_OLD to 5L))), metrics.entries.toSet())
        assertEquals(0L..9000L, metrics.header)
        assertTrue(metrics.footer as Long > 0)
        assertEquals(app.packageName, metrics.namespace)
    }

    @Test fun cleanUpDropsOldEventsAndCountsThem() {
        sql("INSERT INTO events (context_id, transport_name, timestamp_ms) VALUES (1,?,10), (1,?,20), (1,?,90000)", "t1", "t1", "t2")
        sql("INSERT INTO log_event_dropped VALUES (?,?,?)", "t1", 1, 5)
        now = 100000
        val cleanUp = DispatchAdapter(store, 15)
        assertEquals(2, cleanUp.runInTransaction())
        assertEquals(90000L, long("SELECT group_concat(timestamp_ms) FROM events"))
        assertEquals(7L, long("SELECT events_dropped_count FROM log_event_dropped WHERE log_source='t1' AND reason=1"))
        assertEquals(0, cleanUp.runInTransaction())
        assertEquals(1L, long("SELECT COUNT(*) FROM log_event_dropped"))
    }

    @Test fun initializerSchedulesContextsWithEvents() {
        sql("INSERT INTO transport_contexts VALUES (1,?,0,NULL), (2,?,2,?), (3,?,1,NULL)", "cct", "fcm", "AQI=", "idle")
        sql("INSERT INTO events (context_id, transport_name, timestamp_ms) VALUES (1,'',0), (1,'',0), (2,'',0)")
        val scheduler = WorkScheduler()
        assertNull(DispatchAdapter(WorkInitializer(store, scheduler, Any()), 16).runInTransaction())
        val cct = TransportContext("cct", Priority.DEFAULT, null)
        assertEquals(mapOf(cct to 1, TransportContext("fcm", Priority.HIGHEST, byteArrayOf(1, 2)) to 1), scheduler.scheduled)
        sql("UPDATE transport_contexts SET priority=9 WHERE _id=1")
        val unscheduled = WorkScheduler()
        val error = failure { DispatchAdapter(WorkInitializer(store, unscheduled, Any()), 16).runInTransaction() }
        assertTrue(error is IllegalArgumentException && unscheduled.scheduled.isEmpty())
    }

    @Test fun createsThroughNoArgsConstructor() {
        fun create(type: Class<*>) = DispatchAdapter(type.getDeclaredConstructor(), 17).createInstance()
        assertTrue(create(Plain::class.java) is Plain)
        val boom = failure { create(Boom::class.java) }
        assertEquals("Failed to invoke constructor 'app.dispatch.DispatchAdapterTest\$Boom#Boom()' with no args", boom.message)
        assertTrue(boom.cause is IllegalStateException)
        assertTrue(failure { create(Hidden::class.java) }.message!!.startsWith("Unexpected IllegalAccessException"))
        assertTrue(failure { create(Abstract::class.java) }.cause is InstantiationException)
    }

    @Test fun allocatesWithoutConstructor() {
        val point = DispatchAdapter(Point::class.java, 18).createInstance() as Point
        assertTrue(point.x == 0 && !point.constructed)
        val error = failure { DispatchAdapter(Runnable::class.java, 18).createInstance() }
        assertTrue(error.message!!.startsWith("Unable to create instance of interface java.lang.Runnable."))
        assertTrue(error.cause is UnsupportedOperationException)
    }

    @Test fun oneLineCallbacksPassThrough() {
        val seen = ArrayList<Any?>()
        with(DispatchAdapter(ValueForwarder { seen.add(it) }, 0)) { d(42); d(null) }
        val proxy = CrashlyticsNativeComponentDeferredProxy()
        DispatchAdapter(proxy, 4).handle { "native" }
        val listener = CrashlyticsRemoteConfigListener()
        DispatchAdapter(listener, 5).handle { FirebaseRemoteConfigInterop { name, subscriber -> seen.add(name to subscriber) } }
        with(DispatchAdapter(OnKeyEventHandledCallback { seen.add(it) }, 0)) { onFrameworkResponse(true); onFrameworkResponse(false) }
        assertEquals(listOf(42, null, "firebase" to listener, true, false), seen)
        assertEquals("native", proxy.component)
        val visitor = DispatchAdapter(arrayOf<Class<*>>(SurfaceView::class.java), 0)
        assertTrue(visitor.run(SurfaceView(app)) && !visitor.run(View(app)))
        assertFalse(DispatchAdapter(arrayOf<Class<*>>(), 0).run(View(app)))
        val response = ConfigFetchHandler.FetchResponse()
        assertSame(response, DispatchAdapter(response, 0).then(ConfigContainer()).result)
    }

    @Test fun onCompleteRepliesOrDeliversLocation() {
        val replies = ArrayList<Any?>()
        val reply = object : VoidResult, Result {
            override fun success() { replies.add("ok") }
            override fun success(result: Any?) { replies.add(result) }
            override fun error(error: Throwable) { replies.add(error) }
        }
        val failed = Tasks.forException<Any?>(e)
        with(DispatchAdapter(reply, 20)) { onComplete(done); onComplete(failed) }
        with(DispatchAdapter(reply, 21)) { onComplete(Tasks.forResult("v")); onComplete(failed) }
        with(DispatchAdapter(LocationCallback { replies.add(it) }, 0)) {
            onComplete(Tasks.forResult("loc")); onComplete(failed); onComplete(Tasks.forCanceled())
        }
        assertEquals(listOf("ok", e, "v", e, "loc", null, null), replies)
        assertSame(e, ShadowLog.getLogsForTag("e0.j").single().throwable)
    }

    @Test fun fetchRunsOnLoaderThread() {
        val release = CountDownLatch(1)
        val fetch = FetchTask { release.await(); "font" }
        val future = future(fetch, 2)
        assertTrue(future.toString().contains("tag=[$fetch [fetch@"))
        release.countDown()
        assertEquals("font", future.get())
    }

    @Test fun settableAndCloseFuturesWaitForTheirOwner() {
        val holder = SettableFutureHolder()
        val settable = future(holder, 22)
        assertTrue(settable.toString().contains("tag=[SettableFuture hashCode: ${holder.hashCode()}]"))
        holder.completer!!.set("x")
        assertEquals("x", settable.get())
        val output = SurfaceOutputHandle()
        val close = future(output, 23)
        assertTrue(close.toString().contains("tag=[SurfaceOutputImpl close future complete]"))
        output.close()
        assertNull(close.get())
    }

    @Test fun sessionConfigAppliesOnConfiguratorExecutor() {
        val queued = ArrayList<Runnable>()
        val configurator = SessionConfigurator { queued.add(it) }.also { it.pendingConfig = "hdr" }
        val future = future(configurator, 24)
        assertTrue(future.toString().contains("tag=[updateSessionConfigAsync]"))
        (queued.single() as BoundRunnable).run()
        assertNull(future.get())
        assertEquals("hdr", configurator.appliedConfig)
        assertTrue(failure { future("camera", 24).get() }.cause is ClassCastException)
    }

    @Test fun taskContinuationsByKind() {
        val coordinator = DispatchAdapter(SessionReportingCoordinator(), 6)
        assertTrue(coordinator.then(done) == true && coordinator.then(Tasks.forException(e)) == false)
        val latch = CountDownLatch(1)
        assertNull(DispatchAdapter(latch, 7).then(done))
        assertEquals(0L, latch.count)
        var runs = 0
        assertNull(DispatchAdapter(Runnable { runs++ }, 8).then(done))
        assertEquals(1, runs)
        val chain = DispatchAdapter(SuccessContinuation<Any?, Any?> { Tasks.forResult(it as Int + 1) }, 9)
        assertEquals(6, (chain.then(Tasks.forResult(5)) as Task<*>).result)
        assertSame(e, (chain.then(Tasks.forException(e)) as Task<*>).exception)
        assertTrue((chain.then(Tasks.forCanceled()) as Task<*>).isCanceled)
        assertEquals("info", DispatchAdapter(Tasks.forResult("info"), 10).then(done))
        assertTrue(failure { DispatchAdapter(TaskCompletionSource<Any?>().task, 10).then(done) } is IllegalStateException)
    }
}
