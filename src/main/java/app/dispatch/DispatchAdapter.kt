/*
 * Routes twelve callback interfaces through one object whose integer kind picks the action that
 * each override performs on target. Each branch casts target, and sometimes the argument, to the
 * type its kind expects, so a kind paired with the wrong target fails with ClassCastException when
 * the callback fires. The store jobs in runInTransaction open the SQLite database and wrap their
 * statements in begin and end transaction calls. They commit only when every statement before
 * setTransactionSuccessful succeeds. RunnableDispatcher kind 12 runs the kind 16 instance inside
 * the store's critical section, and the future-resolver branches hand the completer to an executor
 * or store it on the target.
 */
package app.dispatch

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.media.Image
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import android.view.View

import androidx.appcompat.widget.s2_2
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.lifecycle.Observer

import camera.SessionConfigurator
import camera.ValueForwarder
import capture.CaptureException
import construction.AllocatorHolder
import construction.ObjectConstructor
import core.CursorCallback
import core.ImageAvailableListener
import core.ImageSource
import executor.LoaderCallback
import imagewriter.ImageForwarder
import location.LocationCallback
import metrics.ClientMetrics
import metrics.DataHolder
import metrics.DropReason
import payload.Transformer
import persistence.SQLiteEventStore
import priority.PriorityMapping
import processing.SettableFutureHolder
import processing.SurfaceOutputHandle
import reflection.ReflectionHelper
import scheduling.MetricsUploadTask
import scheduling.WorkInitializer
import synchronization.CriticalSection
import tasks.BoundRunnable
import transport.TransportContext

import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import com.google.firebase.crashlytics.internal.CrashlyticsNativeComponentDeferredProxy
import com.google.firebase.crashlytics.internal.CrashlyticsRemoteConfigListener
import com.google.firebase.crashlytics.internal.RemoteConfigDeferredProxy
import com.google.firebase.crashlytics.internal.common.SessionReportingCoordinator
import com.google.firebase.crashlytics.internal.common.Utils
import com.google.firebase.crashlytics.internal.concurrency.CrashlyticsWorker
import com.google.firebase.inject.Deferred
import com.google.firebase.inject.Provider
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.internal.ConfigContainer
import com.google.firebase.remoteconfig.internal.ConfigFetchHandler
import com.google.firebase.sessions.EventGDTLogger
import com.google.firebase.sessions.SessionEvent

import io.flutter.embedding.android.KeyChannelResponder
import io.flutter.embedding.android.KeyboardManager
import io.flutter.embedding.engine.systemchannels.KeyEventChannel
import io.flutter.plugins.firebase.core.FlutterFirebaseCorePlugin
import io.flutter.plugins.firebase.core.GeneratedAndroidFirebaseCore
import io.flutter.util.ViewUtils

import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.CountDownLatch

/**
 * Callback adapter that performs one of several bound actions, selected by [kind], on [target].
 */
@Suppress("UNCHECKED_CAST")
class DispatchAdapter(
    @JvmField val target: Any,
    @JvmField val kind: Int
) : ImageAvailableListener, CallbackToFutureAdapter.Resolver<Any?>, ViewUtils.ViewVisitor,
    Deferred.DeferredHandler<Any?>, Continuation<Any?, Any?>, SuccessContinuation<Any?, Any?>,
    Transformer, CriticalSection, ObjectConstructor, KeyEventChannel.EventResponseHandler,
    OnCompleteListener<Any?>, Observer<Any?> {

    /**
     * Kind 0 gives the latest image to the capture processor or reports a failure for its current
     * request. Every other kind copies the next image into the forwarder's image writer.
     */
    override fun onImageAvailable(source: ImageSource) {
        when (kind) {
            0 -> {
                val processor = target as CaptureProcessor
                try {
                    val imageProxy = source.acquireLatestImage()
                    // A null image with no current request is dropped without any report. With a
                    // request, the error carries that request's id and no cause.
                    if (imageProxy != null) {
                        processor.processImage(imageProxy)
                    } else {
                        val request = processor.currentRequest
                        if (request != null) {
                            val requestId = request.requestId
                            val exception = CaptureException("Failed to acquire latest image", null)
                            processor.reportError(CaptureError(requestId, exception))
                        }
                    }
                } catch (e: IllegalStateException) {
                    val request = processor.currentRequest
                    if (request != null) {
                        val exception = CaptureException("Failed to acquire latest image", e)
                        processor.reportError(CaptureError(request.requestId, exception))
                    }
                }
                return
            }
            else -> {
                val forwarder = target as ImageForwarder
                // The lock is held across the closed check and the queueing, so a close that takes
                // the same lock cannot run between them.
                synchronized(forwarder.lock) {
                    // When the forwarder is closed, no image is acquired at all, so it stays in
                    // the source.
                    if (!forwarder.closed) {
                        val imageProxy = source.acquireNextImage()
                        if (imageProxy != null) {
                            val image: Image? = imageProxy.toMediaImage()
                            // An acquired image with no media image behind it is skipped and never
                            // queued.
                            if (image != null) {
                                if (forwarder.overrideTimestamp) {
                                    val timestamp = forwarder.timestamp
                                    // -1 marks that no override timestamp is set. With
                                    // overrideTimestamp true and timestamp 5000, the queued image
                                    // carries 5000 in place of its own.
                                    if (timestamp != -1L) {
                                        image.setTimestamp(timestamp)
                                    }
                                }
                                forwarder.imageWriter.queueInputImage(image)
                            }
                        }
                    }
                }
                return
            }
        }
    }

    /**
     * Both target and input are cast, so an input that is not a SessionEvent throws
     * ClassCastException.
     */
    override fun apply(input: Any?): Any? {
        return EventGDTLogger.a(target as EventGDTLogger, input as SessionEvent)
    }

    /**
     * If any statement throws, endTransaction runs without the success mark and the transaction
     * rolls back.
     */
    override fun runInTransaction(): Any? {
        when (kind) {
            13 -> {
                val store = (target as MetricsUploadTask).eventStore as SQLiteEventStore
                val database: SQLiteDatabase = store.openDatabase()
                database.beginTransaction()
                try {
                    // Clearing the dropped counts and stamping the upload time share one
                    // transaction, so either both apply or neither does. The time is the store
                    // clock's value, written into the statement as a number.
                    database.compileStatement("DELETE FROM log_event_dropped").execute()
                    database.compileStatement(
                        "UPDATE global_log_event_state SET last_metrics_upload_ms=" +
                            store.clock.now()
                    ).execute()
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                return null
            }
            14 -> {
                val store = target as SQLiteEventStore
                // The map, the holder and the store go to CursorCallback kind 8, and whatever that
                // callback returns is cast to ClientMetrics and becomes the result.
                val holder = DataHolder()
                holder.header = null
                holder.entries = ArrayList()
                holder.footer = null
                holder.namespace = ""
                val map = HashMap<Any, Any>()
                val database: SQLiteDatabase = store.openDatabase()
                database.beginTransaction()
                var metrics: ClientMetrics? = null
                try {
                    metrics = SQLiteEventStore.tryWithCursor(
                        database.rawQuery(
                            "SELECT log_source, reason, events_dropped_count FROM log_event_dropped",
                            arrayOf()
                        ),
                        CursorCallback(store, map, holder, 8)
                    ) as ClientMetrics
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                return metrics
            }
            15 -> {
                val store = target as SQLiteEventStore
                // Example: with now at 1,000,000 ms and eventCleanUpAge at 600,000, the cutoff is
                // 400,000. An event stamped 399,999 is counted and deleted, while one at 400,000
                // is kept, because both queries use a strict less-than.
                val cutoff = store.clock.now() - store.config.eventCleanUpAge
                val database: SQLiteDatabase = store.openDatabase()
                database.beginTransaction()
                var deleted = 0
                try {
                    val args = arrayOf(cutoff.toString())
                    val cursor: Cursor = database.rawQuery(
                        "SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name",
                        args
                    )
                    try {
                        // Each row holds one transport name and its count of old events, so drops
                        // are recorded per transport before the rows are deleted.
                        while (cursor.moveToNext()) {
                            val count = cursor.getInt(0)
                            val transportName = cursor.getString(1)
                            store.recordDroppedEvent(count, DropReason.MESSAGE_TOO_OLD, transportName)
                        }
                    } finally {
                        cursor.close()
                    }
                    // The delete reuses the same condition and args as the count, inside the same
                    // transaction. The number of rows deleted is returned, and it is 0 when
                    // nothing is older than the cutoff.
                    deleted = database.delete("events", "timestamp_ms < ?", args)
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                return deleted
            }
            else -> {
                // Reached for kind 16 and any other unlisted kind. It collects every transport
                // context that still has events and schedules work for each one.
                val initializer = target as WorkInitializer
                val database: SQLiteDatabase = (initializer.eventStore as SQLiteEventStore).openDatabase()
                database.beginTransaction()
                val list: ArrayList<TransportContext>
                try {
                    val cursor: Cursor = database.rawQuery(
                        "SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id",
                        arrayOf()
                    )
                    try {
                        list = ArrayList()
                        while (cursor.moveToNext()) {
                            val builder: s2_2 = TransportContext.builder()
                            builder.S(cursor.getString(1))
                            builder.O = PriorityMapping.valueOf(cursor.getInt(2))
                            val extras = cursor.getString(3)
                            // Extras are stored as Base64 text and decoded with Base64.DEFAULT. A
                            // null column gives null extras.
                            builder.N = if (extras == null) null else Base64.decode(extras, Base64.DEFAULT)
                            list.add(builder.p())
                        }
                    } finally {
                        cursor.close()
                    }
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                // Scheduling runs after endTransaction, outside the transaction. With no events
                // the list is empty and nothing is scheduled.
                for (context in list) {
                    initializer.workScheduler.schedule(context, 1, false)
                }
                return null
            }
        }
    }

    /**
     * Kind 17 calls a no-argument constructor reflectively, and every other kind goes through
     * AllocatorHolder.allocator. Any failure is rethrown as a RuntimeException that names the
     * constructor or the type.
     */
    override fun createInstance(): Any {
        when (kind) {
            17 -> {
                val constructor = target as Constructor<*>
                try {
                    return constructor.newInstance()
                } catch (e: InstantiationException) {
                    throw RuntimeException(
                        "Failed to invoke constructor '" + ReflectionHelper.constructorToString(constructor) + "' with no args", e
                    )
                } catch (e: InvocationTargetException) {
                    throw RuntimeException(
                        "Failed to invoke constructor '" + ReflectionHelper.constructorToString(constructor) + "' with no args",
                        e.cause
                    )
                } catch (e: IllegalAccessException) {
                    throw RuntimeException(
                        "Unexpected IllegalAccessException occurred (Gson 2.12.0). Certain ReflectionAccessFilter features require Java >= 9 to work correctly. If you are not using ReflectionAccessFilter, report this to the Gson maintainers.",
                        e
                    )
                }
            }
            else -> {
                val type = target as Class<*>
                try {
                    return AllocatorHolder.allocator.newInstance(type)
                } catch (e: Exception) {
                    throw RuntimeException(
                        "Unable to create instance of " + type + ". Registering an InstanceCreator or a TypeAdapter for this type, or adding a no-args constructor may fix this problem.",
                        e
                    )
                }
            }
        }
    }

    /**
     * Every observed value, null included, is passed straight to the forwarder.
     */
    override fun onChanged(value: Any?) {
        (target as ValueForwarder).onNewValue(value)
    }

    /**
     * Kind 4 is the only kind sent to the native-component proxy helper. Every other kind sends
     * the provider to the remote-config helper, with target cast to the listener.
     */
    override fun handle(provider: Provider<Any?>) {
        when (kind) {
            4 -> {
                CrashlyticsNativeComponentDeferredProxy.b(
                    target as CrashlyticsNativeComponentDeferredProxy,
                    provider
                )
                return
            }
            else -> {
                RemoteConfigDeferredProxy.a(
                    target as CrashlyticsRemoteConfigListener,
                    provider
                )
                return
            }
        }
    }

    /**
     * Kinds 20 and 21 pass the task to the plugin helper for a void result or a value result.
     */
    override fun onComplete(task: Task<Any?>) {
        when (kind) {
            20 -> {
                FlutterFirebaseCorePlugin.h(target as GeneratedAndroidFirebaseCore.VoidResult, task)
                return
            }
            21 -> {
                FlutterFirebaseCorePlugin.o(target as GeneratedAndroidFirebaseCore.Result, task)
                return
            }
            else -> {
                // The location callback is invoked exactly once either way: with the task result
                // on success, and with null on failure. The exception is logged only when the
                // failed task carries one.
                val successful = task.isSuccessful
                val callback = target as LocationCallback
                if (successful) {
                    callback.invoke(task.result)
                } else {
                    if (task.exception != null) {
                        Log.e("e0.j", "Error finding location", task.exception)
                    }
                    callback.invoke(null)
                }
                return
            }
        }
    }

    /**
     * The handled flag from the framework is passed on, with target as the callback to notify.
     */
    override fun onFrameworkResponse(handled: Boolean) {
        KeyChannelResponder.a(target as KeyboardManager.Responder.OnKeyEventHandledCallback, handled)
    }

    override fun run(view: View): Boolean {
        return ViewUtils.b(target as Array<Class<*>>, view)
    }

    /**
     * This is the SuccessContinuation form of then, and its incoming value must be a
     * ConfigContainer.
     */
    override fun then(obj: Any?): Task<Any?> {
        return ConfigFetchHandler.b(target as ConfigFetchHandler.FetchResponse, obj as ConfigContainer) as Task<Any?>
    }

    /**
     * Each kind passes on or stores the completer, then returns a string label for the future.
     */
    override fun attachCompleter(completer: CallbackToFutureAdapter.Completer<Any?>): Any? {
        when (kind) {
            2 -> {
                val fetchTask = target as FetchTask
                // The fetch runs on the loader's default executor, with BoundTask kind 21 holding
                // both the task and the completer. The label appends uptime, giving for example "X
                // [fetch@12345]".
                LoaderCallback.defaultExecutor().execute(BoundTask(21, fetchTask, completer))
                return fetchTask.toString() + " [fetch@" + SystemClock.uptimeMillis() + "]"
            }
            22 -> {
                val holder = target as SettableFutureHolder
                // The completer is only stored here, so the future completes when something later
                // uses the holder's completer.
                holder.completer = completer
                return "SettableFuture hashCode: " + holder.hashCode()
            }
            23 -> {
                (target as SurfaceOutputHandle).closeCompleter = completer
                // The close completer is kept on the handle, and the label is constant.
                return "SurfaceOutputImpl close future complete"
            }
            else -> {
                val configurator = target as SessionConfigurator
                // The update runs on the configurator's own executor through BoundRunnable kind 8,
                // which carries the completer.
                configurator.executor.execute(BoundRunnable(8, configurator, completer))
                return "updateSessionConfigAsync"
            }
        }
    }

    /**
     * Kinds 6 to 9 go to the named helpers. Any other kind treats target as a Task and passes it
     * along with the completed one.
     */
    override fun then(task: Task<Any?>): Any? {
        return when (kind) {
            6 -> SessionReportingCoordinator.b(target as SessionReportingCoordinator, task)
            7 -> Utils.a(target as CountDownLatch, task)
            8 -> CrashlyticsWorker.d(target as Runnable, task)
            9 -> CrashlyticsWorker.e(target as SuccessContinuation<*, *>, task)
            else -> FirebaseRemoteConfig.e(target as Task<Any?>, task)
        }
    }
}
