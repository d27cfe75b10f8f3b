/*
 * Gathers static helpers used around camera capture, audio recording setup and logging: byte-range
 * and index checks, sample/frame/duration arithmetic, audio parameter defaults and bitrate
 * scaling, a search for a sample rate the device accepts, and builders for handlers, contexts,
 * camera configs and results decoded from platform-channel arguments. Log tags pass through
 * buildLogTag before logDebug and logError use them. The helpers share no state and can be called
 * in any order. The one abstract member, write, is left to subclasses.
 */
package app.util2

import android.content.Context
import android.graphics.drawable.Drawable
import android.hardware.camera2.CameraDevice
import android.media.AudioFormat
import android.media.AudioRecord
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Range
import android.util.Rational
import androidx.appcompat.widget.s1_2
import audio.AudioSettings
import audio.SampleRateComparator
import camera.CombinedStateCallback
import camera.EmptyStateCallback
import compat.DeviceContexts
import config.ConfigBuilder
import io.flutter.plugin.common.MethodCall
import java.io.IOException
import java.lang.reflect.InvocationTargetException
import java.util.ArrayList
import java.util.Collections
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import kotlin.coroutines.resume
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.suspendCancellableCoroutine
import logging.Logs
import messages.ListResult
import messages.ResultKind
import options.ConfigOptions
import options.MutableConfigOptions
import platform.Version
import player.AudioConfig
import providers.CameraFactoryProvider
import providers.SurfaceManagerProvider
import providers.UseCaseConfigFactoryProvider
import recording.SampleRateDefaults
import app.util.SuppressedMethods
import util.AttributionContexts
import util.CommonUtils

abstract class CameraUtils {
    /**
     * Subclasses write byteCount bytes of byteArray, starting at offset, and may fail with
     * IOException.
     */
    @Throws(IOException::class)
    abstract fun write(byteArray: ByteArray, offset: Int, byteCount: Int)

    companion object {

        fun logDebug(logTag: String, format: String, arg: Any?) {
            // The tag is checked before formatting, so String.format only runs when DEBUG output
            // for that tag is enabled.
            if (Log.isLoggable(buildLogTag(logTag), Log.DEBUG)) {
                Log.d(buildLogTag(logTag), String.format(format, arg))
            }
        }

        fun getDrawable(context: Context, id: Int): Drawable? {
            // Returns whatever the chained lookup yields for this context and resource id, which
            // may be null.
            return s1_2.b().c(context, id)
        }

        fun regionMatches(
            thisOffset: Int,
            otherOffset: Int,
            byteCount: Int, bytesThis: ByteArray, bytesOther: ByteArray
        ): Boolean {
            // No bounds checks are made: callers must keep offset plus byteCount inside both
            // arrays or an ArrayIndexOutOfBoundsException escapes; a byteCount of 0 returns true.
            for (i in 0 until byteCount) {
                if (bytesThis[i + thisOffset] != bytesOther[i + otherOffset]) return false
            }
            return true
        }


        fun samplesToDurationNanos(sampleRate: Int, numSamples: Long): Long {
            CommonUtils.checkArgument(sampleRate > 0L, "sampleRate must be greater than 0.")
            // Multiplying before dividing keeps sub-second precision, e.g. 441 samples at 44100 Hz
            // gives 1_000_000_000 * 441 / 44100 = 10_000_000 ns.
            return TimeUnit.SECONDS.toNanos(1) * numSamples / sampleRate
        }

        fun bytesToFrames(bytesPerFrame: Int, byteDepth: Long): Long {
            CommonUtils.checkArgument(bytesPerFrame > 0L, "bytesPerFrame must be greater than 0.")
            // Integer division drops a partial frame, e.g. 4099 bytes at 4 bytes per frame gives
            // 1024 frames.
            return byteDepth / bytesPerFrame
        }

        /**
         * Get a snake cased string (i.e converting from "EncodeWithAmazingSpeed" to
         * "ENCODE_WITH_AMAZING_SPEED")
         */
        fun toSnakeCase(input: String): String {
            // Matches do not overlap, so runs of capitals are split only once per pair: "ABC"
            // becomes "A_BC", while "EncodeWith" becomes "Encode_With".
            val backtoBackRegex = Pattern.compile("(.)(\\p{Upper})")
            val twoStepConversion: String = backtoBackRegex.matcher(input).replaceAll("\$1_\$2")
            // Turns single spaces between two characters into underscores, e.g. "a b" becomes
            // "a_b", before the whole string is upper-cased with the root locale.
            val spaceRegex: Pattern = Pattern.compile("(.) (.)")
            val finalStage: String = spaceRegex.matcher(twoStepConversion).replaceAll("\$1_\$2")
            return finalStage.uppercase(Locale.ROOT)
        }

        fun audioConfigFromCall(call: MethodCall): AudioConfig {
            // All six arguments are required and passed in constructor order; a missing or null
            // argument throws IllegalStateException naming it.
            return AudioConfig(
                call.argument("isSpeakerphoneOn")
                    ?: throw IllegalStateException("isSpeakerphoneOn is required"),
                call.argument("stayAwake") ?: throw IllegalStateException("stayAwake is required"),
                call.argument("contentType")
                    ?: throw IllegalStateException("contentType is required"),
                call.argument("usageType") ?: throw IllegalStateException("usageType is required"),
                call.argument("audioFocus")
                    ?: throw IllegalStateException("audioFocus is required"),
                call.argument("audioMode") ?: throw IllegalStateException("audioMode is required")
            )
        }

        fun addSuppressedCompat(e: Throwable, exception: Throwable) {
            // Adding a throwable to its own suppressed list is refused by Throwable.addSuppressed,
            // so that case returns early.
            if (e === exception) {
                return
            }
            val sdkVersion = Version.SDK_INT
            // Below API 19 the reflective method is used, and nothing happens if it is null; a
            // null SDK_INT takes the addSuppressed branch.
            if (sdkVersion != null && sdkVersion < 19) {
                SuppressedMethods.addSuppressedMethod?.invoke(e, exception)
            } else {
                e.addSuppressed(exception)
            }
        }

        suspend fun ProducerScope<*>.awaitClose(block: () -> Unit) {
            // Only the producer's own coroutine may wait here, because its Job is the
            // ProducerScope itself.
            if (kotlin.coroutines.coroutineContext[Job] !== this) {
                throw IllegalStateException("awaitClose() can only be invoked from the producer context" )
            }
            try {
                // Suspends until the channel closes; the finally block runs block on close and on
                // cancellation alike.
                suspendCancellableCoroutine<Unit> { cont ->
                    invokeOnClose {
                        cont.resume(Unit)
                    }
                }
            } finally {
                block()
            }
        }

        fun checkOffsetAndCount(size: Long, offset: Long, byteCount: Long) {
            // The bitwise OR is negative when either value is negative, so one comparison rejects
            // both; e.g. size=10, offset=4, byteCount=7 fails because 10 - 4 < 7.
            if (offset or byteCount < 0L || offset > size || size - offset < byteCount) {
                throw ArrayIndexOutOfBoundsException("size=$size offset=$offset byteCount=$byteCount")
            }
        }

        fun combineStateCallbacks(callbacks: ArrayList<CameraDevice.StateCallback>) : CameraDevice.StateCallback {
            // An empty list gets a no-op callback, and a single callback is returned as is, so
            // only two or more are wrapped.
            return if (callbacks.isEmpty())
                EmptyStateCallback()
            else if (callbacks.size == 1)
                callbacks[0]
            else
                CombinedStateCallback(callbacks)
        }

        fun checkToIndex(to: Int, size: Int) {
            // A to equal to size is allowed, since it is an exclusive end index.
            if (to > size) {
                throw IndexOutOfBoundsException("toIndex ($to) is greater than size ($size).")
            }
        }

        fun createHandler(looper: Looper): Handler {
            // From API 28 the public factory gives a Handler whose messages are asynchronous.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return Handler.createAsync(looper)
            }
            try {
                val constructor =
                    Handler::class.java.getDeclaredConstructor(
                        Looper::class.java,
                        Handler.Callback::class.java,
                        kotlin.Boolean::class.javaPrimitiveType
                    )
                // Below API 28 the hidden constructor is called with async set to true and no
                // callback.
                return constructor.newInstance(looper, null, true)
            } catch (e: IllegalAccessException) {
                Log.w(
                    "HandlerCompat",
                    "Unable to invoke Handler(Looper, Callback, boolean) constructor",
                    e
                )
            } catch (e: InstantiationException) {
                Log.w(
                    "HandlerCompat",
                    "Unable to invoke Handler(Looper, Callback, boolean) constructor",
                    e
                )
            } catch (e: NoSuchMethodException) {
                Log.w(
                    "HandlerCompat",
                    "Unable to invoke Handler(Looper, Callback, boolean) constructor",
                    e
                )
            } catch (e: InvocationTargetException) {
                // Failures thrown inside the constructor are unwrapped: runtime exceptions and
                // errors are rethrown as they are, and anything else is wrapped in
                // RuntimeException.
                val cause = e.cause
                if (cause is RuntimeException) {
                    throw cause
                }
                if (cause is Error) {
                    throw cause
                }
                throw RuntimeException(cause)
            }
            // This is reached only after a reflective lookup or access failure, and falls back to
            // an ordinary Handler whose messages are not asynchronous.
            return Handler(looper)
        }


        /** Builds the full log tag name for the given tag name.  */
        fun buildLogTag(logTag: String): String {
            // Tags must be <= 23 characters.
            val prefixedLogTag = "TRuntime.${logTag}"
            // Below API 26 the tag is cut to 23 characters, e.g. "TRuntime.SchedulerConfig" (24
            // characters) becomes "TRuntime.SchedulerConfi"; the 9-character prefix leaves 14 for
            // logTag.
            return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                if (prefixedLogTag.length > 23)
                    prefixedLogTag.substring(0, 23)
                else
                    prefixedLogTag
            } else {
                prefixedLogTag
            }
        }

        fun logError(
            logTag: String,
            format: String?,
            exception: Exception
        ) {
            // The tag is built once and reused for the loggability check and the log call.
            val tag = buildLogTag(logTag)
            if (Log.isLoggable(tag, Log.ERROR)) {
                Log.e(tag, format, exception)
            }
        }

        fun getChannelCount(audioSpec: AudioSettings): Int {
            var channelCount = audioSpec.channelCount
            // -1 marks an unset channel count, which is replaced by 5.
            if (channelCount == -1) {
                Logs.debug("AudioConfigUtil")
                channelCount = 5
            } else {
                Logs.debug("AudioConfigUtil")
            }
            return channelCount
        }

        fun getEncoding(audioSpec: AudioSettings): Int {
            var encoding = audioSpec.encoding
            // -1 marks an unset encoding, which is replaced by 2.
            if (encoding == -1) {
                Logs.debug("AudioConfigUtil")
                encoding = 2
            } else {
                Logs.debug("AudioConfigUtil")
            }
            return encoding
        }

        /**
         * Computes the bitrate to encode with.
         *
         * BitRate = baseBitrate * (channelCount / baseChannelCount) * (sampleRate / baseSampleRate)
         *
         * The result is clamped to [bitrateRange] unless that range is the unspecified one.
         */
        fun computeBitrate(
            baseBitrate: Int,
            channelCount: Int,
            baseChannelCount: Int,
            sampleRate: Int,
            baseSampleRate: Int,
            bitrateRange: Range<Int>
        ): Int {
            // Scaling uses doubles and truncates toward zero, e.g. 64000 bps with channels 2/1 and
            // rate 48000/48000 gives 128000.
            val channelCountRatio = Rational(channelCount, baseChannelCount)
            val sampleRateRatio = Rational(sampleRate, baseSampleRate)
            val channelScaledBitrate = channelCountRatio.toDouble() * baseBitrate
            var finalBits = (sampleRateRatio.toDouble() * channelScaledBitrate).toInt()
            var debugMessage = ""
            if (Logs.isDebugEnabled("AudioConfigUtil")) {
                debugMessage += String.format(
                    "Base Bitrate(%dbps) * Channel Count Ratio(%d / %d) * Sample Rate "
                            + "Ratio(%d / %d) = %d",
                    baseBitrate,
                    channelCount,
                    baseChannelCount,
                    sampleRate,
                    baseSampleRate,
                    finalBits
                )
            }
            // Ranges are compared with equals, so only a range equal to UNSPECIFIED_RANGE skips
            // clamping; e.g. 128000 clamped to [8000, 96000] gives 96000.
            if (AudioSettings.UNSPECIFIED_RANGE != bitrateRange) {
                val clampedBitrate = bitrateRange.clamp(finalBits)
                finalBits = clampedBitrate
                if (Logs.isDebugEnabled("AudioConfigUtil")) {
                    debugMessage.plus(
                        String.format(
                            "\nClamped to range %s -> %dbps",
                            bitrateRange,
                            clampedBitrate
                        )
                    )
                }
            }
            Logs.debug("AudioConfigUtil")
            return finalBits
        }

        /**
         * Finds a supported sample rate for the given audio parameters.
         *
         * This method tries to find a supported sample rate starting with the input
         * `defaultSampleRate` and followed by other common sample rates until one supported by the system
         * is found.
         *
         * @param sampleRateRange the range a found sample rate has to lie in.
         * @param channelCount the channel count of the [AudioRecord] that a sample rate is found for.
         * @param audioFormat the encoded format of the [AudioRecord] that a sample rate is found for.
         * @param defaultSampleRate the first sample rate that will be looked for.
         * @return the sample rate for an [AudioRecord] with the given parameters, or `44100` if
         * none can be found.
         */
        fun findSupportedSampleRate(
            sampleRateRange: Range<Int>,
            channelCount: Int,
            audioFormat: Int,
            defaultSampleRate: Int
        ): Int {
            // The default rate is tried first; the candidate list is only built after it fails,
            // and candidates are then tried in sorted order.
            var sortedSampleRates: ArrayList<Int>? = null
            var possibleRateIndex = 0
            var possibleRate = defaultSampleRate
            while (true) {
                if (sampleRateRange.contains(possibleRate)) {
                    // A rate counts as supported only if it lies in the range, both it and
                    // channelCount are positive, and getMinBufferSize returns a positive size for
                    // it (error codes are negative). A channel count of 1 is tested as mono and
                    // any other as stereo.
                    if (possibleRate > 0
                        && channelCount > 0
                        && AudioRecord.getMinBufferSize(
                            possibleRate,
                            if (channelCount == 1) AudioFormat.CHANNEL_IN_MONO else AudioFormat.CHANNEL_IN_STEREO,
                            audioFormat
                        ) > 0
                    ) {
                        return possibleRate
                    }
                    Logs.debug("AudioConfigUtil")
                } else {
                    Logs.debug("AudioConfigUtil")
                }
                if (sortedSampleRates == null) {
                    Logs.debug("AudioConfigUtil")
                    sortedSampleRates = ArrayList(SampleRateDefaults.POSSIBLE_SAMPLE_RATES)
                    // Sorting a copy leaves POSSIBLE_SAMPLE_RATES untouched, and the order is set
                    // by SampleRateComparator relative to defaultSampleRate.
                    Collections.sort(sortedSampleRates, SampleRateComparator(defaultSampleRate, 1))
                }
                // Once every candidate has failed, 44100 is returned without being checked.
                if (possibleRateIndex >= sortedSampleRates.size) {
                    Logs.debug("AudioConfigUtil")
                    return 44100
                }
                possibleRate = sortedSampleRates[possibleRateIndex]
                possibleRateIndex++
            }
        }

        fun createDefaultConfig(): CameraConfig {
            val cameraFactoryProvider = CameraFactoryProvider()
            val surfaceManagerProvider = SurfaceManagerProvider()
            val useCaseConfigFactoryProvider = UseCaseConfigFactoryProvider()
            // The three providers are stored under their CameraConfig keys in the mutable options,
            // and the returned config wraps ConfigOptions.copyOf of those options.
            val builder = MutableConfigOptions.create()
            ConfigBuilder(builder, 4)
            builder.put(CameraConfig.CAMERA_FACTORY_PROVIDER, cameraFactoryProvider)
            builder.put(CameraConfig.SURFACE_MANAGER_PROVIDER, surfaceManagerProvider)
            builder.put(CameraConfig.USE_CASE_CONFIG_FACTORY_PROVIDER, useCaseConfigFactoryProvider)
            return CameraConfig(ConfigOptions.copyOf(builder))
        }

        fun getConfiguredAppContext(context: Context): Context {
            // The application context can lose the caller's device and attribution tag, so each is
            // applied again when it differs.
            var appContext = context.applicationContext
            // The device is matched first (API 34+), and the attribution tag (API 30+) is then set
            // on that device context.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                val deviceId: Int = DeviceContexts.getDeviceId(context)
                if (deviceId != DeviceContexts.getDeviceId(appContext)) {
                    appContext = DeviceContexts.createDeviceContext(appContext, deviceId)
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val attributionTag: String? = AttributionContexts.getAttributionTag(context)
                if (attributionTag != AttributionContexts.getAttributionTag(appContext)) {
                    appContext = AttributionContexts.createAttributionContext(appContext, attributionTag)
                }
            }
            return appContext
        }

        fun createResultFromList(result: List<*>): ListResult {
            // The list must hold at least two elements, and element 0 is accepted as either Int or
            // Long and widened to Long.
            val firstValue = result[0]
            // A null value stays null; any type other than Int or Long throws ClassCastException.
            val value = if (firstValue is Int) firstValue.toLong() else firstValue as Long?
            val rawKind = result[1] as Int?
            return ListResult(
                value,
                rawKind?.let { ResultKind.values().firstOrNull { it.raw == rawKind } }
            )
        }

    }
}
