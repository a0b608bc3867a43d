package unnamed

import android.graphics.ImageFormat
import android.util.Size

/** What a stream carries, by image format. */
enum class StreamType { PRIV, YUV, JPEG, JPEG_R, RAW }

/** A stream's size class. getSize() is the fixed size a class's name gives, or null. */
enum class StreamSize(private val fixedSize: Size?) {
    NOT_SUPPORT(null),
    VGA(null),
    S720P_16_9(Size(1280, 720)),
    PREVIEW(null),
    S1440P_4_3(Size(1920, 1440)),
    RECORD(null),
    MAXIMUM(null),
    ULTRA_MAXIMUM(null);

    fun getSize(): Size? = fixedSize
}

/** A stream's use case (a CameraMetadata SCALER_AVAILABLE_STREAM_USE_CASES_* value), 0 by default. */
data class StreamOption(val useCase: Long)

/** Which table the size classes are checked against. */
enum class SizeSource { FEATURE_COMBINATION_TABLE, CAPTURE_SESSION_TABLES }

/**
 * The sizes a camera's size classes end at. The maps go from image format to that format's size;
 * the caller builds it.
 */
class SizeDefinition(
    val analysisSize: Size,
    val previewSize: Size,
    val recordSize: Size,
    val maximumSizes: Map<Int, Size>,
    val ultraMaximumSizes: Map<Int, Size>,
    val s720pSizes: Map<Int, Size>,
    val s1440pSizes: Map<Int, Size>,
)

data class StreamConfig(val type: StreamType, val size: StreamSize, val option: StreamOption) {
    companion object {
        @JvmField
        val DEFAULT_OPTION = StreamOption(0L)

        /** Image format -> StreamType; formats not in it are PRIV. */
        @JvmField
        val FORMAT_TYPES: Map<Int, StreamType> = mapOf(
            ImageFormat.YUV_420_888 to StreamType.YUV,
            ImageFormat.JPEG to StreamType.JPEG,
            ImageFormat.JPEG_R to StreamType.JPEG_R,
            ImageFormat.RAW_SENSOR to StreamType.RAW,
        )

        /** The size classes that have a fixed size, in order. */
        @JvmField
        val ORDERED_SIZES: List<StreamSize> = StreamSize.values().filter { it.getSize() != null }
    }
}

object SizeUtils {
    @JvmStatic
    fun getArea(size: Size): Int = size.width * size.height
}
