package unnamed

import android.graphics.Bitmap
import java.nio.ByteBuffer

/** The caller's holder of a value. */
fun interface ValueHolder {
    fun getValue(): Any?
}

interface ValueMapper {
    fun apply(input: Any?): Any?
}

/** A native frame pipeline: sets up, processes frames into serialised results, and closes. */
interface NativePipeline {
    fun initialize(id: ByteArray, timestampNs: Long, windowCount: Long, memLimitBytes: Long, layoutNullable: Long, skipAuthV1: Long): Long

    fun initializeFrameBufferReleaseCallback(viewId: Long): Long

    fun initializeFrameManager(): Long

    fun initializeIsolationCallback(): Long

    fun initializeResultsCallback(): Long

    fun process(threadId: Long, sessionId: Long, frameIndex: Long, layoutBytes: ByteArray, bytesWidth: Int, bytesHeight: Int, bytesStride: Int, format: Int): ByteArray

    fun processBitmap(threadId: Long, sessionId: Long, bitmap: Bitmap?, width: Int, height: Int, dpi: Int, format: Int): ByteArray

    fun processYuvFrame(threadId: Long, sessionId: Long, layoutBytesY: ByteBuffer?, layoutBytesVOrCb: ByteBuffer?, layoutBytesUOrCr: ByteBuffer?, color: Int, strideY: Int, strideVOrCb: Int, strideUOrCr: Int, bytesPerPixelY: Int, bytesPerPixelVOrCb: Int): ByteArray

    fun close(threadId: Long, sessionId: Long, playerId: Long, frameFormat: Long, width: Long)
}

/** Starts, stops and releases a pipeline's worker. */
interface PipelineControl {
    fun start(threadId: Long)

    fun stop(threadId: Long): Boolean

    fun waitUntilIdle(threadId: Long)

    fun release()
}

/** A result message. The default instance has nothing set, so it serialises to no bytes. */
class ResultMessages private constructor() {
    fun toByteArray(): ByteArray = ByteArray(0)

    companion object {
        private val DEFAULT = ResultMessages()

        @JvmStatic
        fun getDefaultInstance(): ResultMessages = DEFAULT
    }
}
