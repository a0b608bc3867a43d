/*
 * Implements several unrelated interfaces in one class, and the kind value picks the behaviour of
 * choose, now and toString. The native pipeline methods are stubs: the initializers return 1, the
 * process calls return the serialized default ResultMessages, and the rest do nothing or return
 * true. startSession registers a session in UnmanagedSessionReceiver's shared map under its lock
 * and suspends until it is resumed. getSessionById reads that same map under the same lock. The
 * companion maps a camera size to a StreamConfig made of a type, a size class and an option.
 */
package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Path
import android.os.SystemClock
import android.util.Size
import androidx.glance.appwidget.UnmanagedSessionReceiver
import java.nio.ByteBuffer

open class StreamConfigProvider(val kind: Int) :
    ValueMapper, NativePipeline, PipelineControl, ModuleVersionSource, ModuleChoicePolicy {

    override fun getRemoteVersion(context: Context?, moduleId: String?, forceStaging: Boolean): Int {
        return ModuleVersions.getRemoteVersion(context, moduleId, forceStaging)
    }

    override fun apply(input: Any?): Any? {
        return (input as ValueHolder).getValue()
    }

    override fun getLocalVersion(context: Context?, moduleId: String?): Int {
        return ModuleVersions.getLocalVersion(context, moduleId)
    }

    /**
     * Kind 18 tries the remote version first and falls back to the local one; every other kind
     * tries local first. Every remote lookup passes forceStaging as true. A nonzero remote version
     * sets choice to 1 and a nonzero local version sets it to -1; when both are 0, choice keeps
     * the value ModuleChoice gives it. For example, kind 18 with remote 0 and local 7 gives
     * localVersion 7 and choice -1.
     */
    override fun choose(context: Context?, moduleId: String?, versions: ModuleVersionSource): ModuleChoice {
        when (kind) {
            18 -> {
                val result = ModuleChoice()
                result.remoteVersion = versions.getRemoteVersion(context, moduleId, true)
                if (result.remoteVersion != 0) {
                    result.choice = 1
                } else {
                    result.localVersion = versions.getLocalVersion(context, moduleId)
                    if (result.localVersion != 0) {
                        result.choice = -1
                    }
                }
                return result
            }
            else -> {
                val result = ModuleChoice()
                result.localVersion = versions.getLocalVersion(context, moduleId)
                if (result.localVersion != 0) {
                    result.choice = -1
                } else {
                    result.remoteVersion = versions.getRemoteVersion(context, moduleId, true)
                    if (result.remoteVersion != 0) {
                        result.choice = 1
                    }
                }
                return result
            }
        }
    }

    override fun close(threadId: Long, sessionId: Long, playerId: Long, frameFormat: Long, width: Long) {
    }

    /**
     * Kind 10 uses the time since boot from SystemClock.elapsedRealtime, which changes to the wall
     * clock do not affect. Other kinds use wall-clock milliseconds.
     */
    open fun now(): Long {
        return when (kind) {
            10 -> SystemClock.elapsedRealtime()
            else -> System.currentTimeMillis()
        }
    }

    open fun isDisabled(par1: CharSequence?): Boolean {
        return false
    }

    /**
     * Each initializer returns the constant 1 without reading its arguments.
     */
    override fun initialize(id: ByteArray, timestampNs: Long, windowCount: Long, memLimitBytes: Long, layoutNullable: Long, skipAuthV1: Long): Long {
        return 1L
    }

    override fun initializeFrameBufferReleaseCallback(viewId: Long): Long {
        return 1L
    }

    override fun initializeFrameManager(): Long {
        return 1L
    }

    override fun initializeIsolationCallback(): Long {
        return 1L
    }

    override fun initializeResultsCallback(): Long {
        return 1L
    }

    /**
     * A SessionStartFrame whose label has the sign bit set is a resumed frame, and it is reused
     * with that bit cleared. Any other continuation gets a new frame that wraps it.
     */
    open fun startSession(sessionId: Int, session: SessionHandle, continuation: CoroutineContinuation<Any?>): SuspendMarker? {
        val frame: SessionStartFrame
        if (continuation is SessionStartFrame && (continuation.label and Int.MIN_VALUE) != 0) {
            frame = continuation
            frame.label = frame.label - Int.MIN_VALUE
        } else {
            frame = SessionStartFrame(this, continuation)
        }
        val result = frame.result
        val suspended = SuspendMarker.COROUTINE_SUSPENDED
        val label = frame.label
        if (label != 0) {
            if (label != 1) {
                Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                return null
            }
            ResultChecks.throwOnFailure(result)
        } else {
            ResultChecks.throwOnFailure(result)
            frame.label = 1
            val waiter = CancellableWaiter(1, Continuations.intercepted(frame))
            waiter.initCancellability()
            // Only one session is kept per sessionId. An existing entry has its continuation
            // resumed with an IllegalStateException and is then replaced in the map.
            synchronized(UnmanagedSessionReceiver.lock) {
                val sessions = UnmanagedSessionReceiver.activeSessions
                val previous = sessions.get(sessionId)
                if (previous != null) {
                    val e = IllegalStateException("Another session for $sessionId has started")
                    previous.continuation.resumeWith(FailureResult(e))
                }
                sessions.put(sessionId, ActiveSession(session, waiter))
            }
            // The cancel handler is attached after the lock is released and is keyed by sessionId.
            waiter.invokeOnCancellation(SessionCancelHandler(sessionId))
            if (waiter.getResult() === suspended) {
                return suspended
            }
        }
        // Control reaches this line on resume at label 1, or when the waiter did not suspend.
        // There is no normal return value, so it throws.
        throw NothingValueException()
    }

    override fun process(threadId: Long, sessionId: Long, frameIndex: Long, layoutBytes: ByteArray, bytesWidth: Int, bytesHeight: Int, bytesStride: Int, format: Int): ByteArray {
        // The frame arguments are ignored; the result is the bytes of the default ResultMessages
        // instance.
        return ResultMessages.getDefaultInstance().toByteArray()
    }

    override fun processBitmap(threadId: Long, sessionId: Long, bitmap: Bitmap?, width: Int, height: Int, dpi: Int, format: Int): ByteArray {
        return ResultMessages.getDefaultInstance().toByteArray()
    }

    override fun processYuvFrame(threadId: Long, sessionId: Long, layoutBytesY: ByteBuffer?, layoutBytesVOrCb: ByteBuffer?, layoutBytesUOrCr: ByteBuffer?, color: Int, strideY: Int, strideVOrCb: Int, strideUOrCr: Int, bytesPerPixelY: Int, bytesPerPixelVOrCb: Int): ByteArray {
        return ResultMessages.getDefaultInstance().toByteArray()
    }

    override fun start(threadId: Long) {
    }

    override fun stop(threadId: Long): Boolean {
        return true
    }

    /**
     * Kind 0 reports the fixed name; other kinds use the inherited string.
     */
    override fun toString(): String {
        return when (kind) {
            0 -> "SharingStarted.Lazily"
            else -> super.toString()
        }
    }

    override fun waitUntilIdle(threadId: Long) {
    }

    override fun release() {
    }

    companion object {
        @JvmField
        var INSTANCE: StreamConfigProvider? = null

        @JvmStatic
        fun toStreamConfig(
            type: StreamType,
            size: StreamSize,
            option: StreamOption,
        ): StreamConfig {
            return StreamConfig(type, size, option)
        }

        @JvmStatic
        fun defaultStreamConfig(
            type: StreamType,
            size: StreamSize,
        ): StreamConfig {
            // Same as toStreamConfig with StreamConfig.DEFAULT_OPTION as the option.
            return toStreamConfig(type, size, StreamConfig.DEFAULT_OPTION)
        }

        @JvmStatic
        fun createPath(
            startX: Float,
            startY: Float,
            endX: Float,
            endY: Float,
        ): Path {
            // The path holds one straight segment from the start point to the end point.
            val path = Path()
            path.moveTo(startX, startY)
            path.lineTo(endX, endY)
            return path
        }

        @JvmStatic
        fun getSessionById(sessionId: Int): SessionHandle? {
            // Uses the same lock as startSession. Returns null when no session is registered for
            // sessionId.
            synchronized(UnmanagedSessionReceiver.lock) {
                val active = UnmanagedSessionReceiver.activeSessions.get(sessionId)
                return active?.session
            }
        }

        /**
         * Classifies cameraSize by pixel area (width * height, e.g. 1920x1080 = 2,073,600) against
         * per-format thresholds. Every comparison is <=, so an area equal to a threshold gets the
         * smaller class. Falls back to NOT_SUPPORT when nothing fits.
         */
        @JvmStatic
        fun selectResolution(
            imageFormat: Int,
            cameraSize: Size,
            sizeDefinition: SizeDefinition,
            cameraMode: Int,
            configSource: SizeSource,
            option: StreamOption,
        ): StreamConfig {
            val maximumSizes = sizeDefinition.maximumSizes
            // Formats without a type entry use PRIV.
            val type = StreamConfig.FORMAT_TYPES.get(imageFormat) ?: StreamType.PRIV
            var size = StreamSize.NOT_SUPPORT
            val area = SizeUtils.getArea(cameraSize)
            // Camera mode 1 (concurrent cameras) only tries 720p, then 1440p. Both lookups require
            // an entry for imageFormat or the cast fails.
            if (cameraMode == 1) {
                if (area <= SizeUtils.getArea(sizeDefinition.s720pSizes.get(imageFormat) as Size)) {
                    size = StreamSize.S720P_16_9
                } else if (area <= SizeUtils.getArea(sizeDefinition.s1440pSizes.get(imageFormat) as Size)) {
                    size = StreamSize.S1440P_4_3
                }
            } else if (configSource == SizeSource.FEATURE_COMBINATION_TABLE) {
                // Here sizes are matched by exact equality, not by area. The first entry of
                // ORDERED_SIZES equal to cameraSize wins, and MAXIMUM is used only if none matched
                // and cameraSize equals this format's maximum.
                val maximumSize = maximumSizes.get(imageFormat)
                for (candidate in StreamConfig.ORDERED_SIZES) {
                    if (cameraSize == candidate.getSize()) {
                        size = candidate
                        break
                    }
                }
                if (size == StreamSize.NOT_SUPPORT && cameraSize == maximumSize) {
                    size = StreamSize.MAXIMUM
                }
            } else if (area <= SizeUtils.getArea(sizeDefinition.analysisSize)) {
                size = StreamSize.VGA
            } else {
                if (area <= SizeUtils.getArea(sizeDefinition.previewSize)) {
                    size = StreamSize.PREVIEW
                } else {
                    if (area <= SizeUtils.getArea(sizeDefinition.recordSize)) {
                        size = StreamSize.RECORD
                    } else {
                        // Beyond the record size, a missing maximum entry or an area within it
                        // gives MAXIMUM unless the camera mode is 2. Otherwise, an ultra entry
                        // that fits gives ULTRA_MAXIMUM, and if none fits NOT_SUPPORT stays. For
                        // example, 4000x3000 = 12,000,000 against a 4032x3024 maximum of
                        // 12,192,768 gives MAXIMUM in mode 0, while in mode 2 it goes on to the
                        // ultra check.
                        val maximumSize = maximumSizes.get(imageFormat)
                        val ultraSize = sizeDefinition.ultraMaximumSizes.get(imageFormat)
                        // Camera mode 2 (ultra high resolution) checks these sizes against the ultra maximum instead.
                        if (maximumSize == null || area <= SizeUtils.getArea(maximumSize)) {
                            if (cameraMode != 2) {
                                size = StreamSize.MAXIMUM
                                return toStreamConfig(type, size, option)
                            }
                        }
                        if (ultraSize != null) {
                            if (area <= SizeUtils.getArea(ultraSize)) {
                                size = StreamSize.ULTRA_MAXIMUM
                            }
                        }
                    }
                }
            }
            // Every path except the early MAXIMUM return ends here, with the size class found or
            // NOT_SUPPORT.
            return toStreamConfig(
                type,
                size,
                option,
            )
        }
    }
}
