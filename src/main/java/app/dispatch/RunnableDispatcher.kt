// FontsContract is deprecated in favour of the androidx copy, which this app does not ship.
@file:Suppress("DEPRECATION")

package app.dispatch

import android.graphics.Typeface
import android.hardware.camera2.CameraDevice
import android.os.Process
import android.os.Trace
import android.provider.FontsContract
import android.support.v4.media.session.b_2

import androidx.appcompat.widget.s2_2
import androidx.concurrent.futures.ResolvableFuture
import androidx.fragment.app.m0_2
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.f0_2

import base.Preconditions
import camera.CameraController
import camera.CameraSessionHolder
import camera.CloseTimeoutTask
import camera.ReopenTask
import camera.RequestBatcher
import camera.ScheduledReopen
import camera.SessionCallback
import camera.StateNames
import core.DeferredAction
import core.DeferredCleanup
import effects.EffectTask
import emoji.FontLoader
import metadata.MetadataParser
import metrics.DataHolder
import persistence.SQLiteEventStore
import platform.PlatformHelper
import processing.OutputMap
import processing.ProcessingTask
import processing.SurfaceOutputHandle
import scheduling.WorkInitializer
import typeface.TypefaceFactory
import video.StreamTask
import work.WorkItem

import com.google.firebase.installations.FirebaseInstallations

import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformViewsController

import java.nio.MappedByteBuffer
import java.util.LinkedHashSet

/**
 * Runnable that performs one of several bound actions, selected by [kind], on [target].
 */
@Suppress("UNCHECKED_CAST")
class RunnableDispatcher(
    @JvmField val target: Any,
    @JvmField val kind: Int
) : Runnable {

    /**
     * All work goes through handle, which casts target to the type its kind expects. A mismatched
     * pair throws ClassCastException when the runnable runs.
     */
    override fun run() {
        handle()
    }

    /**
     * Each kind from 0 to 28 has a branch. Any other value calls notImplemented on a
     * MethodChannel.Result target.
     */
    private fun handle() {
        when (kind) {
            28 -> {
                // Callbacks are notified in the set's insertion order, and each receives itself as
                // the argument.
                for (callback in target as LinkedHashSet<SessionCallback>) {
                    callback.onClosed(callback)
                }
                return
            }
            // This branch reaches the end of the when instead of returning, with the same effect.
            27 -> flushQueue()
            26 -> {
                (target as StreamTask).start()
                return
            }
            25 -> {
                (target as CameraSessionHolder).session.release()
                return
            }
            24 -> {
                val reopen = target as ScheduledReopen
                // A cancelled reopen does nothing. Otherwise the controller must be reopening, and
                // checkState throws if it is not.
                if (!reopen.cancelled) {
                    Preconditions.checkState(reopen.callback.controller.state == StateNames.REOPENING || reopen.callback.controller.state == StateNames.REOPENING_QUIRK, null)
                    // When shouldRetry is true a forced open is attempted, otherwise a normal
                    // open; both calls pass true.
                    if (reopen.callback.shouldRetry()) {
                        reopen.callback.controller.tryForceOpen(true)
                    } else {
                        reopen.callback.controller.tryOpen(true)
                    }
                }
                return
            }
            23 -> {
                (target as CameraDevice).close()
                return
            }
            22 -> {
                val controller = target as CameraController

                // Both flags are cleared before the state is read, so tryOpen and finishClose
                // below run with no config-and-close marked as running or pending.
                controller.configAndCloseRunning = false
                controller.configAndClosePending = false
                controller.debugLog(
                    "OpenCameraConfigAndClose is done, state: " + StateNames.describe(
                        controller.state
                    )
                )

                // Cases: ordinal 1 or 4 finishes the close. Ordinal 6 with errorCode 0 calls
                // tryOpen(false), while a nonzero code is logged and reported through onError. Any
                // other ordinal is only logged.
                val stateOrdinal = StateNames.ordinal(controller.state)
                if (stateOrdinal != 1 && stateOrdinal != 4) {
                    if (stateOrdinal != 6) {
                        controller.debugLog("OpenCameraConfigAndClose finished while in state: " + StateNames.describe(controller.state))
                    } else {
                        val errorCode = controller.errorCode
                        if (errorCode != 0) {
                            controller.debugLog("OpenCameraConfigAndClose in error: " + CameraController.describeError(
                                errorCode
                            ))
                            controller.stateCallback.onError()
                        } else {
                            controller.tryOpen(false)
                        }
                    }
                } else {
                    // finishClose runs only when no released sessions remain, and checkState
                    // throws otherwise.
                    Preconditions.checkState(controller.releasedSessions.isEmpty(), null)
                    controller.finishClose()
                }
                return
            }
            21 -> {
                // A null map means there is nothing to do. Otherwise every pending output is
                // invalidated.
                val outputs = (target as CaptureProcessor).pendingOutputs
                if (outputs != null) {
                    for (output in outputs.values) {
                        output.invalidate()
                    }
                }
                return
            }
            20 -> {
                val effectTask = target as EffectTask
                // The released flag is set before update, so update runs with it already set.
                effectTask.released = true
                effectTask.update()
                return
            }
            19 -> {
                val outputs = (target as s2_2).O as OutputMap?
                if (outputs != null) {
                    for (output in outputs.values) {
                        output.invalidate()
                    }
                }
                return
            }
            18 -> {
                (target as DeferredCleanup).execute()
                return
            }
            17 -> {
                (target as DeferredAction).execute()
                return
            }
            16 -> {
                val task = target as ProcessingTask
                // As in kind 20, released is set first so that update sees it.
                task.released = true
                task.update()
                return
            }
            15 -> {
                (target as SurfaceOutputHandle).close()
                return
            }
            14 -> {
                (target as androidx.appcompat.widget.y_2).javaClass
                return
            }
            13 -> {
                PlatformViewsController.c(target as PlatformViewsController)
                return
            }
            12 -> {
                val initializer = target as WorkInitializer

                (initializer.guard as SQLiteEventStore).runCriticalSection(
                    DispatchAdapter(initializer, 16)
                )
                return
            }
            11 -> {
                // The priority applies to the calling thread and stays in effect after the wrapped
                // runnable returns.
                Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)
                (target as Runnable).run()
                return
            }
            10 -> {
                FirebaseInstallations.d(target as FirebaseInstallations)
                return
            }
            9 -> {
                val loader = target as FontLoader
                // With no callback registered the load is skipped entirely. The check is made
                // under the loader lock.
                synchronized(loader.lock) {
                    if (loader.callback == null) return
                }

                try {
                    val fontInfo = loader.fetchFont()
                    val resultCode = fontInfo.resultCode
                    if (resultCode == FontsContract.Columns.RESULT_CODE_FONT_UNAVAILABLE) {
                        synchronized(loader.lock) {}
                    }

                    // Any code other than OK, the unavailable code included, throws here, and the
                    // outer catch turns it into onFailed.
                    if (resultCode != FontsContract.Columns.RESULT_CODE_OK) {
                        throw RuntimeException("fetchFonts result is not OK. ($resultCode)")
                    }

                    val metadataRepo: DataHolder
                    try {
                        // Each beginSection below is paired with an endSection on both paths. A
                        // nested catch ends its own section and rethrows, and the catch at this
                        // level ends this one. If createFromFontInfo throws, one section ends at
                        // its catch and this outer one at the next catch.
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
                        val context = loader.context
                        val fonts = arrayOf(fontInfo)
                        Trace.beginSection(b_2.x("TypefaceCompat.createFromFontInfo"))
                        val typeface: Typeface?
                        try {
                            typeface = TypefaceFactory.impl.createFromFontInfo(context, fonts, Typeface.NORMAL)
                        } catch (t: Throwable) {
                            Trace.endSection()
                            throw t
                        }
                        Trace.endSection()

                        val byteBuffer: MappedByteBuffer? = b_2.q(loader.context, fontInfo.uri)

                        // A missing buffer or typeface throws, and at that point only the outer
                        // trace section is open.
                        if (byteBuffer == null || typeface == null) {
                            throw RuntimeException("Unable to open file.")
                        }

                        try {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create")
                            metadataRepo = DataHolder(typeface, MetadataParser.parse(byteBuffer))
                        } catch (t: Throwable) {
                            Trace.endSection()
                            throw t
                        }
                        Trace.endSection()
                    } catch (t: Throwable) {
                        Trace.endSection()
                        throw t
                    }
                    Trace.endSection()

                    // The callback is read again under the lock instead of reusing the first
                    // check. If it is null by now, the result is dropped.
                    synchronized(loader.lock) {
                        val callback = loader.callback
                        callback?.onLoaded(metadataRepo)
                    }
                    // cleanUp runs after both success and failure. A throw from onLoaded is caught
                    // below, so onFailed then runs as well.
                    loader.cleanUp()
                    return
                } catch (t: Throwable) {
                    synchronized(loader.lock) {
                        val callback = loader.callback
                        callback?.onFailed(t)
                    }
                    loader.cleanUp()
                    return
                }
            }
            8 -> {
                (target as ResolvableFuture<*>).cancel(true)
                return
            }
            7 -> {
                val timeoutTask = target as CloseTimeoutTask

                // The close happens only if the controller is still OPENED when the timeout fires.
                // In any other state the task does nothing.
                if (timeoutTask.controller.state == StateNames.OPENED) {
                    timeoutTask.controller.closeInternal()
                }
                return
            }
            6 -> {
                val reopenTask = target as ReopenTask

                // The reopen happens only if the controller is still PENDING_OPEN.
                if (reopenTask.controller.state == StateNames.PENDING_OPEN) {
                    reopenTask.controller.tryOpen(false)
                }
                return
            }
            5 -> {
                // ON_STOP is dispatched only once ON_PAUSE has been dispatched in this run or an
                // earlier one, because the second check needs the flag that the first check sets.
                val owner = target as f0_2
                val registry = owner.Q
                if (owner.M == 0) {
                    owner.N = true
                    registry.e(Lifecycle.Event.ON_PAUSE)
                }
                if (owner.L == 0 && owner.N) {
                    registry.e(Lifecycle.Event.ON_STOP)
                    owner.O = true
                }
                return
            }
            4 -> {
                androidx.activity.q_2.a(target as androidx.activity.q_2)
                return
            }
            3 -> {
                val activityTask = target as androidx.activity.n_2

                // The stored runnable is run and then nulled, so a repeated dispatch finds null
                // and does nothing.
                val runnable = activityTask.M
                if (runnable != null) {
                    runnable.run()
                    activityTask.M = null
                }
                return
            }
            2 -> {
                (target as m0_2).invalidateMenu()
                return
            }
            1 -> {
                (target as WorkItem).execute()
                return
            }
            0 -> {
                // The request is marked aborted only when it exists and is not yet completed. A
                // completed request is left unchanged.
                val request = (target as ProcessorHolder).processor.currentRequest

                if (request != null) {
                    val state = request.state
                    PlatformHelper.checkMainThread()

                    if (!state.completed) {
                        if (!state.aborted) {
                            state.aborted = true
                        }
                    }
                }
                return
            }
            else -> (target as MethodChannel.Result).notImplemented()
        }
    }

    /**
     * Submits all pending requests as one batch under the batcher's lock,
     * then clears them even if the submission fails.
     */
    private fun flushQueue() {
        val batcher = target as RequestBatcher

        val lock = batcher.lock

        synchronized(lock) {
            // An empty queue skips submit entirely, so submit never receives an empty batch from
            // here.
            if (batcher.pending.isNotEmpty()) {
                try {
                    batcher.submit(batcher.pending)
                } finally {
                    batcher.pending.clear()
                }
            }
        }
    }
}
