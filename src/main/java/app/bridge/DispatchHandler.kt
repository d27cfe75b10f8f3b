/*
 * Routes several unrelated callback roles through one class: the `kind` code fixed at construction
 * decides how `target` is cast and used in each interface method. `apply` chains a timed wait for
 * camera results after a true input. `onImageAvailable` hands frames either to a ZSL buffer or to
 * an analysis reader. `attachCompleter` wires a future's completer into a capture, precapture or
 * release step and returns a tag naming that step. `onMethodCall` answers a platform channel
 * request to install an APK, and `send` posts a gzip-encoded JSON body and maps the HTTP outcome
 * to a `BackendResponse`.
 */
package app.bridge

import android.util.Log
import androidx.concurrent.futures.CallbackToFutureAdapter
import app.adapters.FutureAdapters
import app.audio.AudioSource
import app.checks.ResultChecker
import app.concurrent.AsyncResult
import app.core.BackendResponse
import app.core.CaptureConfigBuilder
import app.core.ImageAvailableListener
import app.core.ImageReaderProxy
import app.futures.FutureTransform
import app.futures.ImmediateResults
import app.logging.Logger
import app.responses.LogResponse
import app.tasks.DispatchRunnable
import app.transport.HttpRequest
import app.transport.TransportBackend
import app.util2.CameraUtils
import app.util2.ImageAnalysisReader
import com.google.firebase.encoders.EncodingException
import com.simpliedtech.attendance.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * Each method casts `target` to the type its `kind` branch expects, so pairing a kind with a
 * target of another type fails with ClassCastException on the first call.
 */
class DispatchHandler(
    @JvmField val target: Any?,
    @JvmField val kind: Int,
) : CallbackToFutureAdapter.Resolver<Any?>, FutureTransform, ImageAvailableListener, MethodChannel.MethodCallHandler {

    /**
     * Builds a capture-submit handler whose target is the builder, so `attachCompleter` registers
     * a completer callback on it.
     */
    constructor(pipeline: CapturePipeline, builder: CaptureConfigBuilder) : this(builder, KIND_CAPTURE_SUBMIT)

    /**
     * A kind with no branch in a method falls to that method's else branch; for example, kind 1
     * passed to `apply` casts `target` to `o_2`.
     */
    companion object {
        const val KIND_CAPTURE_SUBMIT = 3
        const val KIND_REQUEST_COMPLETE = 10
        const val KIND_AE_PRECAPTURE = 1
        const val KIND_INVOKE_POST_CAPTURE = 2
        const val KIND_CAPTURE_PIPELINE = 4
        const val KIND_TRIGGER_AE_PRECAPTURE = 6
        const val KIND_WAIT_FOR_3A = 5
        const val KIND_ZSL_IMG_CB = 7
    }

    // FutureTransform.apply
    override fun apply(input: Any?): AsyncResult? {
        // Only `KIND_CAPTURE_PIPELINE` has its own logic here; every other kind delegates the
        // input to `target`.
        return when (kind) {
            KIND_CAPTURE_PIPELINE -> {
                val result = input as Boolean?
                val pipeline = target as CapturePipeline
                // Comparing `true == result` treats a null Boolean the same as false.
                if (true == result) {
                    val timeoutNanos = pipeline.timeoutNanos
                    val checker = ResultChecker(4)
                    // For example, a timeout of 1_000_000_000 ns becomes 1000 ms.
                    val timeoutMillis = TimeUnit.NANOSECONDS.toMillis(timeoutNanos)
                    val listener = ResultListener(checker)
                    val control = pipeline.cameraControl
                    // The listener is added to the control so it can see capture results; once its
                    // future completes, the runnable runs on the control's executor with the
                    // control and the listener.
                    control.addResultListener(listener)
                    val runnable = DispatchRunnable(14, control, listener)
                    val executor = control.executor
                    val future = listener.future
                    future.addListener(runnable, executor)
                    // `c_2` is given the millisecond timeout, the listener's future and the
                    // pipeline's scheduled executor, and the result is adapted to an
                    // `AsyncResult`.
                    FutureAdapters.toFuture(
                        com.google.firebase.remoteconfig.internal.c_2(3, timeoutMillis, future, pipeline.scheduledExecutor)
                    )
                } else {
                    // A false or null input returns at once without registering any listener.
                    ImmediateResults.NONE
                }
            }
            else -> (target as androidx.fragment.app.o_2).invoke(input) as AsyncResult?
        }
    }

    // ImageAvailableListener.onImageAvailable
    override fun onImageAvailable(source: ImageReaderProxy) {
        when (kind) {
            KIND_ZSL_IMG_CB -> {
                val zsl = target as ZslControl
                try {
                    // A null image means none was ready, so nothing is queued.
                    val image = source.acquireLatestImage() ?: return
                    zsl.imageBuffer.enqueue(image)
                } catch (e: IllegalStateException) {
                    // The exception is logged and not rethrown, so the reader keeps delivering
                    // later frames.
                    Logger.warn("ZslControlImpl", "Failed to acquire latest image IllegalStateException = ${e.message}")
                }
            }
            else -> {
                val reader = target as ImageAnalysisReader
                // The count is raised under the reader's lock, but `process` runs outside it.
                synchronized(reader.lock) { reader.imageCount++ }
                reader.process(source)
            }
        }
    }

    // Handles the installApk method channel call
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val activity = target as MainActivity
        // Only "installApk" is handled; any other method name is answered with notImplemented.
        when (call.method) {
            "installApk" -> {
                val filePath = call.argument<String>("filePath")
                // A missing "filePath" argument yields INVALID_ARGUMENT; any exception thrown by
                // `installApk` yields INSTALL_ERROR with its message, and success returns true.
                if (filePath != null) {
                    try {
                        activity.installApk(filePath)
                        result.success(true)
                    } catch (e: Exception) {
                        result.error("INSTALL_ERROR", e.message, null)
                    }
                } else {
                    result.error("INVALID_ARGUMENT", "File path is null", null)
                }
            }
            else -> result.notImplemented()
        }
    }

    // Resolver.attachCompleter
    override fun attachCompleter(completer: CallbackToFutureAdapter.Completer<Any?>): Any? {
        // Each branch hooks the completer into one step and returns a string that
        // CallbackToFutureAdapter uses to describe the resulting future.
        when (kind) {
            KIND_CAPTURE_SUBMIT -> {
                (target as CaptureConfigBuilder).addCaptureCallback(CompleterCallback(0, completer))
                return "submitStillCapture"
            }
            KIND_AE_PRECAPTURE -> {
                val task = target as AePreCaptureTask
                task.control.focusControl.triggerAePrecapture(completer)
                // The flag is set only after the trigger call has been made.
                task.state.precaptureTriggered = true
                return "AePreCapture"
            }
            KIND_INVOKE_POST_CAPTURE -> {
                (target as PostCaptureTask).control.postCaptureCallback.onPostCapture()
                // The post-capture callback runs synchronously, and the future is completed with
                // null straight away.
                completer.set(null)
                return "invokePostCaptureFuture"
            }
            KIND_WAIT_FOR_3A -> {
                (target as ResultListener).completer = completer
                return "waitFor3AResult"
            }
            KIND_TRIGGER_AE_PRECAPTURE -> {
                val trigger = target as PrecaptureTrigger
                // The runnable, carrying the trigger and completer, runs on the trigger's own
                // executor.
                trigger.executor.execute(DispatchRunnable(15, trigger, completer))
                return "triggerAePrecapture"
            }
            KIND_REQUEST_COMPLETE -> {
                val listener = target as RequestCompleteListener
                listener.completer = completer
                // The tag embeds the listener's string form.
                return "RequestCompleteListener[" + listener + "]"
            }
            else -> {
                // Kinds with no other branch, including 0, are treated as releasing an AudioSource
                // on its executor.
                val audioSource = target as AudioSource
                audioSource.executor.execute(DispatchRunnable(25, audioSource, completer))
                return "AudioSource-release"
            }
        }
    }

    // Sends the gzip-encoded request and maps the HTTP outcome to a response
    @Throws(IOException::class)
    fun send(input: Any): BackendResponse {
        val request = input as HttpRequest
        val backend = target as TransportBackend
        if (Log.isLoggable(CameraUtils.buildLogTag("CctTransportBackend"), Log.INFO)) {
            String.format("Making request to: %s", request.url)
        }
        val conn = request.url.openConnection() as HttpURLConnection
        // Connecting is capped at 30 seconds, while the read timeout comes from the backend.
        conn.connectTimeout = 30000
        conn.readTimeout = backend.readTimeout
        conn.doOutput = true
        // Redirects are not followed, so 301, 302 and 307 reach the status switch below and are
        // returned with their Location.
        conn.instanceFollowRedirects = false
        conn.requestMethod = "POST"
        conn.setRequestProperty("User-Agent", "datatransport/3.3.0 android/")
        conn.setRequestProperty("Content-Encoding", "gzip")
        conn.setRequestProperty("Content-Type", "application/json")
        conn.setRequestProperty("Accept-Encoding", "gzip")
        val cctKey = request.apiKey
        // The API key header is sent only when the request carries a key.
        if (cctKey != null) {
            conn.setRequestProperty("X-Goog-Api-Key", cctKey)
        }
        try {
            // Closing the gzip stream finishes the compressed body before the connection's output
            // stream is closed.
            conn.outputStream.use { out ->
                GZIPOutputStream(out).use { gzipOut ->
                    backend.encoder.encode(request.requestBody, BufferedWriter(OutputStreamWriter(gzipOut)))
                }
            }
        } catch (e: ConnectException) {
            CameraUtils.logError("CctTransportBackend", "Couldn't open connection, returning with 500", e)
            return BackendResponse(500, null, 0L)
        } catch (e: UnknownHostException) {
            // ConnectException and UnknownHostException are IOException subclasses, so these
            // catches must come before the IOException catch to map to 500 instead of 400.
            CameraUtils.logError("CctTransportBackend", "Couldn't open connection, returning with 500", e)
            return BackendResponse(500, null, 0L)
        } catch (e: EncodingException) {
            CameraUtils.logError("CctTransportBackend", "Couldn't encode request, returning with 400", e)
            return BackendResponse(400, null, 0L)
        } catch (e: IOException) {
            CameraUtils.logError("CctTransportBackend", "Couldn't encode request, returning with 400", e)
            return BackendResponse(400, null, 0L)
        }
        // Reading the response code completes the request; it can throw IOException, which
        // propagates to the caller.
        val statusCode = conn.responseCode
        if (Log.isLoggable(CameraUtils.buildLogTag("CctTransportBackend"), Log.INFO)) {
            String.format("Status Code: %d", statusCode)
        }
        CameraUtils.logDebug("CctTransportBackend", "Content-Type: %s", conn.getHeaderField("Content-Type"))
        CameraUtils.logDebug("CctTransportBackend", "Content-Encoding: %s", conn.getHeaderField("Content-Encoding"))
        // A 301 returns the Location URL with a wait of 0; any status other than 200 and the
        // redirects, such as 404, returns with no URL and a wait of 0.
        when (statusCode) {
            302, 301, 307 -> {
                return BackendResponse(statusCode, URL(conn.getHeaderField("Location")), 0L)
            }
            200 -> {}
            else -> {
                return BackendResponse(statusCode, null, 0L)
            }
        }
        conn.inputStream.use { inputStream ->
            val encoding = conn.getHeaderField("Content-Encoding")
            // The body is decompressed only when Content-Encoding is exactly "gzip".
            val stream: InputStream = if ("gzip" == encoding) {
                GZIPInputStream(inputStream)
            } else {
                inputStream
            }
            stream.use { body ->
                val parsed = LogResponse.parse(BufferedReader(InputStreamReader(body)))
                // The result carries the 200 status and the wait time parsed from the body.
                return BackendResponse(statusCode, null, parsed.nextRequestWaitMillis)
            }
        }
    }
}
