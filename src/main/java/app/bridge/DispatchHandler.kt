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

// ---- Centralized dispatch handler ----
class DispatchHandler(
    @JvmField val target: Any?,
    @JvmField val kind: Int,
) : CallbackToFutureAdapter.Resolver<Any?>, FutureTransform, ImageAvailableListener, MethodChannel.MethodCallHandler {

    constructor(pipeline: CapturePipeline, builder: CaptureConfigBuilder) : this(builder, KIND_CAPTURE_SUBMIT)

    companion object {
        const val KIND_CAPTURE_SUBMIT = 3
        const val KIND_REQUEST_COMPLETE = 10
        const val KIND_AE_PRECAPTURE = 1
        const val KIND_INVOKE_POST_CAPTURE = 2
        const val KIND_CAPTURE_PIPELINE = 4
        const val KIND_TRIGGER_AE_PRECAPTURE = 6
        const val KIND_WAIT_FOR_3A = 5
        const val KIND_ZSL_IMG_CB = 7
        private const val DEBUG_NOTABLE = 4
    }

    // FutureTransform.apply
    override fun apply(input: Any?): AsyncResult? {
        // The kind decides how target is cast; a target that does not match its kind throws
        // ClassCastException.
        return when (kind) {
            KIND_CAPTURE_PIPELINE -> {
                val result = input as Boolean?
                val v0 = target as CapturePipeline
                // A null or false input skips the wait and completes at once with
                // ImmediateResults.NONE.
                if (true == result) {
                    val timeoutNanos = v0.timeoutNanos
                    val checker = ResultChecker(4)
                    // The timeout is held in nanoseconds; for example, 5_000_000_000 ns becomes
                    // 5000 ms.
                    val timeoutMillis = TimeUnit.NANOSECONDS.toMillis(timeoutNanos)
                    val listener = ResultListener(checker)
                    val control = v0.cameraControl
                    control.addResultListener(listener)
                    val runnable = DispatchRunnable(14, control, listener)
                    val executor = control.executor
                    val future = listener.future
                    // The runnable runs on the control's executor once the listener's future
                    // finishes.
                    future.addListener(runnable, executor)
                    FutureAdapters.toFuture(
                        com.google.firebase.remoteconfig.internal.c_2(3, timeoutMillis, future, v0.scheduledExecutor)
                    )
                } else {
                    ImmediateResults.NONE
                }
            }
            else -> (target as androidx.fragment.app.o_2).invoke(input) as AsyncResult?
        }
    }

    // ImageAvailableListener.onImageAvailable
    override fun onImageAvailable(i: ImageReaderProxy) {
        when (kind) {
            KIND_ZSL_IMG_CB -> {
                val zsl = target as ZslControl
                try {
                    // acquireLatestImage gives null when no image is queued, and then nothing is
                    // enqueued. An IllegalStateException is logged and not rethrown.
                    val img = i.acquireLatestImage() ?: return
                    zsl.imageBuffer.enqueue(img)
                } catch (e: IllegalStateException) {
                    Logger.warn("ZslControlImpl", "Failed to acquire latest image IllegalStateException = ${e.message}")
                }
            }
            else -> {
                val m = target as ImageAnalysisReader
                // The count is raised under the lock before processing, so it already includes
                // this image.
                synchronized(m.lock) { m.imageCount++ }
                m.process(i)
            }
        }
    }

    // Handles the installApk method channel call
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val activity = target as MainActivity
        when (call.method) {
            "installApk" -> {
                val filePath = call.argument<String>("filePath")
                // A missing filePath reports INVALID_ARGUMENT without calling installApk. Any
                // exception from installApk is returned as INSTALL_ERROR.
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
    override fun attachCompleter(a: CallbackToFutureAdapter.Completer<Any?>): Any? {
        // Each branch returns a tag string, which CallbackToFutureAdapter uses only to label the
        // future.
        when (kind) {
            KIND_CAPTURE_SUBMIT -> {
                val rb = CompleterCallback(0, a)
                (target as CaptureConfigBuilder).addCaptureCallback(rb)
                return "submitStillCapture"
            }
            KIND_AE_PRECAPTURE -> {
                val h = target as AePreCaptureTask
                h.control.focusControl.triggerAePrecapture(a)
                h.state.precaptureTriggered = true
                return "AePreCapture"
            }
            KIND_INVOKE_POST_CAPTURE -> {
                val s = target as PostCaptureTask
                s.control.postCaptureCallback.onPostCapture()
                // The post-capture callback runs synchronously, then the future completes with
                // null.
                a.set(null)
                return "invokePostCaptureFuture"
            }
            KIND_WAIT_FOR_3A -> {
                val w = target as ResultListener
                // The completer is only stored here, so the future stays pending until something
                // completes it.
                w.completer = a
                return "waitFor3AResult"
            }
            KIND_TRIGGER_AE_PRECAPTURE -> {
                val o = target as PrecaptureTrigger
                val p = DispatchRunnable(15, o, a)
                o.executor.execute(p)
                return "triggerAePrecapture"
            }
            KIND_REQUEST_COMPLETE -> {
                val listener = target as RequestCompleteListener
                listener.completer = a
                return "RequestCompleteListener[" + listener + "]"
            }
            else -> {
                val ae = target as AudioSource
                ae.executor.execute(DispatchRunnable(25, ae, a))
                return "AudioSource-release"
            }
        }
    }

    // Sends the gzip-encoded request and maps the HTTP outcome to a response
    @Throws(IOException::class)
    fun send(o: Any): BackendResponse {
        val bVar = o as HttpRequest
        val v0 = target as TransportBackend
        val resolvedUrl = bVar.url
        if (Log.isLoggable(CameraUtils.buildLogTag("CctTransportBackend"), DEBUG_NOTABLE)) {
            String.format("Making request to: %s", resolvedUrl)
        }
        val conn = bVar.url.openConnection() as HttpURLConnection
        // The connect timeout is fixed at 30000 ms; the read timeout comes from the backend.
        val timeout = 30000
        conn.connectTimeout = timeout
        conn.readTimeout = v0.readTimeout
        conn.doOutput = true
        // Redirects are not followed; 301, 302 and 307 come back as a response carrying the
        // Location URL, so the caller decides what to do.
        conn.instanceFollowRedirects = false
        conn.requestMethod = "POST"
        val userAgent = "datatransport/3.3.0 android/"
        conn.setRequestProperty("User-Agent", userAgent)
        conn.setRequestProperty("Content-Encoding", "gzip")
        conn.setRequestProperty("Content-Type", "application/json")
        conn.setRequestProperty("Accept-Encoding", "gzip")
        val cctKey = bVar.apiKey
        // The API key header is sent only when the request carries a key.
        if (cctKey != null) {
            conn.setRequestProperty("X-Goog-Api-Key", cctKey)
        }
        // Only failures while writing the body are mapped here. Connect and unknown-host errors
        // give 500, encoding and other I/O errors give 400. Errors from responseCode or from
        // reading the body propagate.
        try {
            conn.outputStream.use { out ->
                GZIPOutputStream(out).use { gzipOut ->
                    v0.encoder.encode(bVar.requestBody, BufferedWriter(OutputStreamWriter(gzipOut)))
                }
            }
        } catch (e: ConnectException) {
            CameraUtils.logError("CctTransportBackend", "Couldn't open connection, returning with 500", e)
            val resp = BackendResponse(500, null, 0L)
            return resp
        } catch (e: UnknownHostException) {
            CameraUtils.logError("CctTransportBackend", "Couldn't open connection, returning with 500", e)
            val transientResp = BackendResponse(500, null, 0L)
            return transientResp
        } catch (e: EncodingException) {
            CameraUtils.logError("CctTransportBackend", "Couldn't encode request, returning with 400", e)
            val resp = BackendResponse(400, null, 0L)
            return resp
        } catch (e: IOException) {
            CameraUtils.logError("CctTransportBackend", "Couldn't encode request, returning with 400", e)
            val resp = BackendResponse(400, null, 0L)
            return resp
        }
        val status = conn.responseCode
        if (Log.isLoggable(CameraUtils.buildLogTag("CctTransportBackend"), DEBUG_NOTABLE)) {
            val msg = String.format("Status Code: %d", status)
        }
        CameraUtils.logDebug("CctTransportBackend", "Content-Type: %s", conn.getHeaderField("Content-Type"))
        CameraUtils.logDebug("CctTransportBackend", "Content-Encoding: %s", conn.getHeaderField("Content-Encoding"))
        val statusCode = status
        when (statusCode) {
            302, 301, 307 -> {
                // The Location value is parsed as an absolute URL; a missing or relative value
                // makes URL throw MalformedURLException out of send.
                val location = conn.getHeaderField("Location")
                val url = URL(location)
                val response = BackendResponse(statusCode, url, 0L)
                return response
            }
            200 -> {}
            else -> {
                val response = BackendResponse(statusCode, null, 0L)
                return response
            }
        }
        // Only a 200 reaches this point. The body is gunzipped only when the response says
        // Content-Encoding is gzip.
        conn.inputStream.use { inputStream ->
            val encoding = conn.getHeaderField("Content-Encoding")
            val stream: InputStream = if ("gzip" == encoding) {
                GZIPInputStream(inputStream)
            } else {
                inputStream
            }
            stream.use { body ->
                val parsed = LogResponse.parse(BufferedReader(InputStreamReader(body)))
                val nextWaitMs = parsed.nextRequestWaitMillis
                // The wait time comes from the parsed body; every other return path reports 0.
                val response = BackendResponse(statusCode, null, nextWaitMs)
                return response
            }
        }
    }
}
