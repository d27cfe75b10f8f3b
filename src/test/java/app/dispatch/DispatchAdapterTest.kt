/*
 * Checks DispatchAdapter, which wraps a target object and an integer kind and is then called
 * through whichever interface that kind serves: image listener, transaction body, function,
 * continuation, future resolver, instance factory or callback. Each test builds a real or fake
 * target, wraps it with the kind that picks the branch, makes one interface call and checks what
 * the target or database shows afterwards. The database tests share one SQLiteEventStore whose
 * clock reads the mutable `now` field, so `now` must be set before the call whose timestamps it
 * should fix. Rows are inserted with positional parameters and read back as one concatenated
 * string.
 */
package app.dispatch

import android.database.DatabaseUtils.stringForQuery
import android.database.sqlite.SQLiteException
import android.media.Image
import android.view.*
import androidx.concurrent.futures.CallbackToFutureAdapter.getFuture
import app.util2.CameraImage
import camera.*
import com.google.android.gms.tasks.*
import com.google.android.gms.tasks.Tasks.*
import com.google.firebase.crashlytics.internal.*
import com.google.firebase.crashlytics.internal.common.*
import com.google.firebase.remoteconfig.interop.*
import com.google.firebase.remoteconfig.internal.*
import com.google.firebase.sessions.*
import imagewriter.*
import io.flutter.embedding.android.KeyboardManager.Responder.OnKeyEventHandledCallback
import io.flutter.plugins.firebase.core.GeneratedAndroidFirebaseCore.*
import location.LocationCallback
import metrics.*
import metrics.ClientMetrics.LogSourceMetrics
import metrics.DropReason.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.ShadowLog
import persistence.*
import priority.Priority.*
import processing.*
import scheduling.*
import tasks.BoundRunnable
import transport.*
import java.lang.reflect.Proxy
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class DispatchAdapterTest {
    private val app = RuntimeEnvironment.getApplication()
    private var now = 0L
    /**
     * The clock lambda reads `now` on every call rather than once. The cleanup test treats 30000
     * as the age limit: with `now` at 100000, an event at 70000 is kept and those at 10 and 20 are
     * deleted.
     */
    private val store = SQLiteEventStore(app, { now }, EventStoreConfig(30000), null)
    /**
     * Already-completed task with a null result, used where a continuation only needs some
     * finished task.
     */
    private val ok: Task<Any?> = forResult(null)
    /**
     * Joins source, reason and count of each drop row, so row ("a", 1, 3) reads "a13" and rows are
     * comma-separated; an empty table gives null, which is what the upload test asserts.
     */
    private val drops get() = query("SELECT group_concat(log_source||reason||events_dropped_count) FROM log_event_dropped")

    private fun sql(statement: String, vararg values: Any) = store.openDatabase().execSQL(statement, values)
    /**
     * Values go in column order: log source, reason code, dropped count.
     */
    private fun drop(vararg row: Any) = sql("INSERT INTO log_event_dropped VALUES (?,?,?)", *row)
    /**
     * Only context id, transport name and timestamp are set; every other events column keeps its
     * default.
     */
    private fun event(vararg row: Any) = sql("INSERT INTO events (context_id, transport_name, timestamp_ms) VALUES (?,?,?)", *row)
    /**
     * Returns the first column of the first row as a string, which suits the single-value
     * aggregates used here.
     */
    private fun query(statement: String) = stringForQuery(store.openDatabase(), statement, null)
    /**
     * Kind 0 is the default, so calls without a kind take that branch.
     */
    private fun adapter(target: Any, kind: Int = 0) = DispatchAdapter(target, kind)
    /**
     * Returns the exception instead of rethrowing, so one assertion can check its type, message
     * and cause together; null means the block finished normally.
     */
    private fun thrown(block: () -> Any?) = try { block(); null } catch (e: Exception) { e }
    /**
     * Every method of the proxy, whatever its arguments, returns the same `answer()`, so one fake
     * of a reader or image answers all of its calls alike.
     */
    private inline fun <reified T> fake(crossinline answer: () -> Any?) =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(T::class.java)) { _, _, _ -> answer() } as T

    /**
     * Minimal Image that keeps whatever timestamp is set on it, so the forwarder's restamping
     * shows up in `queued`; all other getters return zero or nothing.
     */
    private class FakeImage : Image() {
        var stamp = 0L
        override fun setTimestamp(timestamp: Long) { stamp = timestamp }
        override fun getTimestamp() = stamp
        override fun getPlanes() = emptyArray<Plane>()
        override fun close() {}
        override fun getFormat() = 0
        override fun getWidth() = 0
        override fun getHeight() = 0
        override fun getTransform() = 0
        override fun getScalingMode() = 0
    }

    /**
     * Its initializer always throws, so any Boom that comes back shows the constructor was
     * bypassed; kind 18 returns one below while kind 17 fails.
     */
    class Boom { init { throw IllegalStateException() } }

    /**
     * Kind 0 acts as the image-available listener: it acquires the latest frame from the reader
     * and gives it to the processor's current request, turning a null frame or a thrown exception
     * into the request's error.
     */
    @Test fun processorGetsLatestFrameOrAcquireFailure() {
        val processor = CaptureProcessor()
        val request = CaptureRequest(7).also { processor.currentRequest = it }
        // The fake reader answers every call with `answer()`; the result is whatever error the
        // request holds after the callback.
        fun acquire(answer: () -> Any?) = adapter(processor).onImageAvailable(fake(answer)).let { request.error?.exception }
        val frame = fake<CameraImage> { null }
        assertNull(acquire { frame })
        assertSame(frame, request.image)
        // A null frame becomes an error with a fixed message and no cause.
        val error = acquire { null }!!
        assertTrue(error.message == "Failed to acquire latest image" && error.cause == null)
        val failure = IllegalStateException()
        assertSame(failure, acquire { throw failure }!!.cause)
        // With no current request there is nothing to record into, and the callback must still
        // return normally.
        processor.currentRequest = null
        acquire { null }
    }

    /**
     * Kind 1 forwards the frame's media image to the queue. The expected list comes from the first
     * three calls: 123 with override and stamp 123; 0 with stamp -1 and 0 with override off, both
     * leaving FakeImage's initial 0; the last three calls queue nothing (null media image, null
     * frame, closed forwarder).
     */
    @Test fun forwarderQueuesFramesRestampedUnlessClosed() {
        val queued = ArrayList<Long>()
        fun forwarder(override: Boolean, stamp: Long) = ImageForwarder({ queued.add(it.timestamp) }, override, stamp)
        fun forward(target: ImageForwarder, image: Image? = FakeImage()) = adapter(target, 1).onImageAvailable(fake { fake<CameraImage> { image } })
        forward(forwarder(true, 123))
        forward(forwarder(true, -1))
        forward(forwarder(false, 5))
        forward(forwarder(true, 5), null)
        adapter(forwarder(true, 5), 1).onImageAvailable(fake { null })
        forward(forwarder(true, 5).apply { close() })
        assertEquals(listOf(123L, 0L, 0L), queued)
    }

    @Test fun applyEncodesSessionEvent() {
        // Kind 3 works as a function that encodes the event as JSON bytes, with eventType before
        // sessionId.
        val bytes = adapter(EventGDTLogger(), 3).apply(SessionEvent("a", "b")) as ByteArray
        assertEquals("{\"eventType\":\"a\",\"sessionId\":\"b\"}", String(bytes))
    }

    /**
     * Kind 13 is a transaction body that deletes every drop row and stores `now` as the last
     * upload time. The second run fails on the missing state table and the "a13" row inserted just
     * before survives, so the delete and the timestamp write commit or roll back together.
     */
    @Test fun uploadClearsDropsAndStampsTimeTogether() {
        drop("a", 1, 3)
        drop("b", 2, 4)
        now = 5000
        val upload = adapter(MetricsUploadTask(store), 13)
        upload.runInTransaction()
        assertNull(drops)
        assertEquals("5000", query("SELECT last_metrics_upload_ms FROM global_log_event_state"))
        drop("a", 1, 3)
        sql("DROP TABLE global_log_event_state")
        assertTrue(thrown { upload.runInTransaction() } is SQLiteException)
        assertEquals("a13", drops)
    }

    /**
     * Kind 14 reads all drop rows grouped by log source; as the expected values show, reason 1
     * maps to MESSAGE_TOO_OLD and 2 to CACHE_FULL, and source "a" keeps both reasons with their
     * counts. The comparison is by set, so source order does not matter.
     */
    @Test fun metricsGroupDropsBySource() {
        drop("a", 1, 3)
        drop("a", 2, 4)
        drop("b", 1, 5)
        val a = LogSourceMetrics("a", listOf(MESSAGE_TOO_OLD to 3L, CACHE_FULL to 4L))
        val metrics = adapter(store, 14).runInTransaction() as ClientMetrics
        assertEquals(setOf(a, LogSourceMetrics("b", listOf(MESSAGE_TOO_OLD to 5L))), metrics.entries.toSet())
    }

    /**
     * Kind 15 deletes events older than the age limit and returns how many went: 2 here. They are
     * added to the existing reason-1 drop row for their transport, so "t1" goes from 5 to 7 and
     * reads "t117".
     */
    @Test fun cleanUpDeletesOldEventsAndCountsThem() {
        event(1, "t1", 10)
        event(1, "t1", 20)
        event(1, "t2", 70000)
        drop("t1", 1, 5)
        now = 100000
        assertEquals(2, adapter(store, 15).runInTransaction())
        assertEquals("70000", query("SELECT group_concat(timestamp_ms) FROM events"))
        assertEquals("t117", drops)
    }

    @Test fun initializerSchedulesContextsWithEvents() {
        // Three contexts with priorities 0, 2 and 1; only the first two get events below, so
        // context 3 ("idle") must not be scheduled. The second context's extras column must come
        // back as the bytes 1 and 2.
        sql("INSERT INTO transport_contexts VALUES (?,?,?,NULL), (?,?,?,?), (?,?,?,NULL)", 1, "cct", 0, 2, "fcm", 2, "AQI=", 3, "idle", 1)
        event(1, "", 0)
        event(2, "", 0)
        val scheduler = WorkScheduler()
        // Kind 16 reads the stored contexts that have events and schedules each once; the expected
        // map shows priority 0 read as DEFAULT and 2 as HIGHEST.
        val init = adapter(WorkInitializer(store, scheduler, 0), 16)
        init.runInTransaction()
        val fcm = TransportContext("fcm", HIGHEST, byteArrayOf(1, 2))
        assertEquals(mapOf(TransportContext("cct", DEFAULT, null) to 1, fcm to 1), scheduler.scheduled)
        scheduler.scheduled.clear()
        // Priority 9 matches no Priority entry, so the run throws IllegalArgumentException and not
        // even the still-valid "cct" context gets scheduled.
        sql("UPDATE transport_contexts SET priority=? WHERE _id=?", 9, 2)
        assertTrue(thrown { init.runInTransaction() } is IllegalArgumentException && scheduler.scheduled.isEmpty())
    }

    @Test fun createsInstances() {
        // Kind 17 wraps a no-argument Constructor and invokes it on each createInstance call.
        fun create(type: Class<*>) = adapter(type.getDeclaredConstructor(), 17).createInstance()
        assertTrue(create(StringBuilder::class.java) is StringBuilder)
        val boom = thrown { create(Boom::class.java) }!!
        assertEquals("Failed to invoke constructor 'app.dispatch.DispatchAdapterTest\$Boom#Boom()' with no args", boom.message)
        assertTrue(boom.cause is IllegalStateException)
        // Math's constructor is private and Number is abstract, so reflection fails with these two
        // causes, each wrapped the same way as the Boom failure.
        assertTrue(thrown { create(Math::class.java) }?.cause is IllegalAccessException)
        assertTrue(thrown { create(Number::class.java) }?.cause is InstantiationException)
        // Kind 18 produces an instance without running the constructor, but fails for an interface
        // such as Runnable, with UnsupportedOperationException as the cause.
        assertTrue(adapter(Boom::class.java, 18).createInstance() is Boom)
        val error = thrown { adapter(Runnable::class.java, 18).createInstance() }!!
        assertTrue(error.message!!.startsWith("Unable to create instance of interface java.lang.Runnable."))
        assertTrue(error.cause is UnsupportedOperationException)
    }

    @Test fun oneLineCallbacksPassThrough() {
        val seen = ArrayList<Any>()
        adapter(ValueForwarder { seen.add(it!!) }).onChanged(1)
        adapter(OnKeyEventHandledCallback { seen.add(it) }).onFrameworkResponse(true)
        val listener = CrashlyticsRemoteConfigListener()
        // Kind 5 registers the listener with the interop under the "firebase" namespace; kind 4
        // below stores the handled value as the proxy's component.
        adapter(listener, 5).handle { FirebaseRemoteConfigInterop { namespace, subscriber -> seen.add(namespace to subscriber) } }
        assertEquals(listOf(1, true, "firebase" to listener), seen)
        val proxy = CrashlyticsNativeComponentDeferredProxy()
        adapter(proxy, 4).handle { 2 }
        assertEquals(2, proxy.component)
        // A class-array target becomes a visitor that answers true only for views that are
        // instances of a listed class.
        val visitor = adapter(arrayOf<Class<*>>(SurfaceView::class.java))
        assertTrue(visitor.run(SurfaceView(app)) && !visitor.run(View(app)))
        val response = ConfigFetchHandler.FetchResponse()
        // The response wraps itself into the resulting task and ignores the ConfigContainer it was
        // given.
        assertSame(response, adapter(response).then(ConfigContainer()).result)
    }

    @Test fun onCompleteRepliesOrDeliversLocation() {
        val seen = ArrayList<Any?>()
        val reply = object : VoidResult, Result {
            override fun success() { seen.add(0) }
            override fun success(result: Any?) { seen.add(result) }
            override fun error(error: Throwable) {}
        }
        // Kind 20 replies through the no-argument success() (recorded as 0) and kind 21 passes the
        // task's result to success(result).
        adapter(reply, 20).onComplete(ok)
        adapter(reply, 21).onComplete(forResult(1))
        val failure = Exception()
        // The location callback gets the result on success and null on failure or cancel; only the
        // failure is logged, so exactly one log entry carries the exception.
        adapter(LocationCallback { seen.add(it) }).run { onComplete(forResult(2)); onComplete(forException(failure)); onComplete(forCanceled()) }
        assertEquals(listOf(0, 1, 2, null, null), seen)
        assertSame(failure, ShadowLog.getLogsForTag("e0.j").single().throwable)
    }

    @Test fun futuresCompleteThroughTheirOwner() {
        // Each adapter acts as the resolver that getFuture calls: kind 2 completes at once with
        // the fetch result, and the others finish later through the object they wrap.
        assertEquals(1, getFuture(adapter(FetchTask { 1 }, 2)).get())
        val holder = SettableFutureHolder()
        val settable = getFuture(adapter(holder, 22))
        // Kind 22 hands the completer to the holder and tags the future with the holder's hash,
        // which appears in the future's string form.
        assertTrue("$settable".contains("tag=[SettableFuture hashCode: ${holder.hashCode()}]"))
        holder.completer!!.set(2)
        assertEquals(2, settable.get())
        val output = SurfaceOutputHandle()
        // Kind 23 completes with null only once the output is closed, so the close must come
        // before `get()` to avoid blocking.
        val close = getFuture(adapter(output, 23))
        output.close()
        assertNull(close.get())
        val queued = ArrayList<Runnable>()
        val configurator = SessionConfigurator { queued.add(it) }.also { it.pendingConfig = 3 }
        // Kind 24 posts a BoundRunnable to the configurator's executor; running it applies the
        // pending config (3) and completes the future.
        val update = getFuture(adapter(configurator, 24))
        (queued.single() as BoundRunnable).run()
        assertNull(update.get())
        assertEquals(3, configurator.appliedConfig)
    }

    @Test fun taskContinuationsByKind() {
        // Continuation kinds: 6 yields true, 7 counts the latch down, 8 runs the Runnable once, 9
        // chains a SuccessContinuation (5 becomes a task of 6) and 10 returns the wrapped task's
        // own result regardless of the task passed in.
        assertEquals(true, adapter(SessionReportingCoordinator(), 6).then(ok))
        val latch = CountDownLatch(1)
        adapter(latch, 7).then(ok)
        assertEquals(0L, latch.count)
        var runs = 0
        adapter(Runnable { runs++ }, 8).then(ok)
        assertEquals(1, runs)
        val chain = adapter(SuccessContinuation<Any?, Any?> { forResult(it as Int + 1) }, 9)
        assertEquals(6, (chain.then(forResult(5)) as Task<*>).result)
        assertEquals(1, adapter(forResult(1), 10).then(ok))
    }
}
