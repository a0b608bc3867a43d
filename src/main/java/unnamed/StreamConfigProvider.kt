package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Path
import android.os.SystemClock
import android.util.Size
import androidx.glance.appwidget.UnmanagedSessionReceiver
import java.nio.ByteBuffer

/**
 * kind selects behavior where methods differ: 18 changes the module choice order, 10 the clock,
 * and 0 the toString text. The pipeline methods do no work and return fixed values.
 */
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
     * choice 1 selects the remote version and -1 the local one; when both are 0, ModuleChoice
     * keeps its default. Kind 18 asks remote first and reads local only if remote is 0. Other
     * kinds do the reverse.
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

    open fun now(): Long {
        return when (kind) {
            // elapsedRealtime counts from boot and ignores wall-clock changes. Other kinds use
            // wall-clock milliseconds.
            10 -> SystemClock.elapsedRealtime()
            else -> System.currentTimeMillis()
        }
    }

    open fun isDisabled(par1: CharSequence?): Boolean {
        return false
    }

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

    open fun startSession(sessionId: Int, session: SessionHandle, continuation: ContinuationFrame): SuspendMarker? {
        val frame: SessionStartFrame
        // A set top bit marks a frame being resumed, and it is stripped to recover the label.
        // Otherwise a new frame wraps the caller's continuation.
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
            // Only one session per id is kept. An existing one is failed with
            // IllegalStateException and replaced, all under the registry lock, so the lookup and
            // put cannot interleave with another start.
            synchronized(UnmanagedSessionReceiver.lock) {
                val sessions = UnmanagedSessionReceiver.activeSessions
                val previous = sessions.get(sessionId) as ActiveSession?
                if (previous != null) {
                    val previousContinuation = previous.continuation
                    val e = IllegalStateException("Another session for $sessionId has started")
                    previousContinuation.resumeWith(FailureResult(e))
                }
                sessions.put(sessionId, ActiveSession(session, waiter))
            }
            // Registered after the put, so cancellation sees this session's entry.
            waiter.invokeOnCancellation(SessionCancelHandler(sessionId))
            if (waiter.getResult() === suspended) {
                return suspended
            }
        }
        // A resume without failure ends here, so the call never returns a value: it suspends or
        // throws.
        throw NothingValueException()
    }

    override fun process(threadId: Long, sessionId: Long, frameIndex: Long, layoutBytes: ByteArray, bytesWidth: Int, bytesHeight: Int, bytesStride: Int, format: Int): ByteArray {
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
            return toStreamConfig(type, size, StreamConfig.DEFAULT_OPTION)
        }

        @JvmStatic
        fun createPath(
            startX: Float,
            startY: Float,
            endX: Float,
            endY: Float,
        ): Path {
            val path = Path()
            path.moveTo(startX, startY)
            path.lineTo(endX, endY)
            return path
        }

        @JvmStatic
        fun getSessionById(sessionId: Int): SessionHandle? {
            // Reads under the same lock that startSession uses. Returns null when no session is
            // registered for the id.
            val result = UnmanagedSessionReceiver.lock
            synchronized(result) {
                val active = UnmanagedSessionReceiver.activeSessions.get(sessionId) as ActiveSession?
                return active?.session
            }
        }

        /**
         * Classifies cameraSize by pixel area (width * height, e.g. 1920x1080 = 2,073,600) against
         * per-session thresholds. Every comparison is <=, so an area equal to a threshold gets the
         * smaller class. Falls back to NOT_SUPPORT when nothing fits.
         */
        @JvmStatic
        fun selectResolution(
            sessionId: Int,
            cameraSize: Size,
            sizeDefinition: SizeDefinition,
            trackingState: Int,
            tsIndex: SizeSource,
            transitionPush: StreamOption,
        ): StreamConfig {
            val maximumSizes = sizeDefinition.maximumSizes
            // Sessions without a format entry use PRIV.
            val tz = (StreamConfig.FORMAT_TYPES.get(sessionId) as StreamType?) ?: StreamType.PRIV
            var consumed = StreamSize.NOT_SUPPORT
            val referenceSize = SizeUtils.REFERENCE_SIZE
            val width = cameraSize.width
            val remaining = cameraSize.height * width
            // Tracking state 1 only tries 720p, then 1440p. Both lookups require an entry for
            // sessionId or the cast fails.
            if (trackingState == 1) {
                if (remaining <= SizeUtils.getArea(sizeDefinition.s720pSizes.get(sessionId) as Size)) {
                    consumed = StreamSize.S720P_16_9
                } else if (remaining <= SizeUtils.getArea(sizeDefinition.s1440pSizes.get(sessionId) as Size)) {
                    consumed = StreamSize.S1440P_4_3
                }
            } else if (tsIndex == SizeSource.FEATURE_COMBINATION_TABLE) {
                val maximumSize = maximumSizes.get(sessionId) as Size?
                for (candidate in StreamConfig.ORDERED_SIZES) {
                    if (cameraSize == candidate.getSize()) {
                        consumed = candidate
                        break
                    }
                }
                if (consumed == StreamSize.NOT_SUPPORT && cameraSize == maximumSize) {
                    consumed = StreamSize.MAXIMUM
                }
            } else if (remaining <= SizeUtils.getArea(sizeDefinition.analysisSize)) {
                consumed = StreamSize.VGA
            } else {
                val previewSize = sizeDefinition.previewSize
                val previewWidth = previewSize.width
                if (remaining <= previewSize.height * previewWidth) {
                    consumed = StreamSize.PREVIEW
                } else {
                    val recordSize = sizeDefinition.recordSize
                    val recordWidth = recordSize.width
                    if (remaining <= recordSize.height * recordWidth) {
                        consumed = StreamSize.RECORD
                    } else {
                        val maximumSize = maximumSizes.get(sessionId) as Size?
                        val ultraSize = sizeDefinition.ultraMaximumSizes.get(sessionId) as Size?
                        if (maximumSize == null || remaining <= maximumSize.height * maximumSize.width) {
                            if (trackingState != 2) {
                                consumed = StreamSize.MAXIMUM
                                return toStreamConfig(tz, consumed, transitionPush)
                            }
                        }
                        if (ultraSize != null) {
                            val ultraWidth = ultraSize.width
                            if (remaining <= ultraSize.height * ultraWidth) {
                                consumed = StreamSize.ULTRA_MAXIMUM
                            }
                        }
                    }
                }
            }
            return toStreamConfig(
                tz,
                consumed,
                transitionPush,
            )
        }
    }
}
