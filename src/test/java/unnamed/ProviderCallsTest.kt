/*
 * Checks StreamConfigProvider's small calls, whose answers depend on the kind given to the
 * constructor. Kind 0 applies holders, reads wall-clock time and prints as SharingStarted.Lazily;
 * kind 10 reads elapsedRealtime and prints the default object string. The test also checks
 * createPath's bounds and the fixed answers of the initialize, process and stop calls.
 */
package unnamed

import android.graphics.RectF
import android.os.SystemClock
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProviderCallsTest {
    @Test
    fun smallCallsAnswerByKind() {
        val clock = StreamConfigProvider(10)
        val lazy = StreamConfigProvider(0)
        assertEquals(7, lazy.apply(ValueHolder { 7 }))
        // An exact match holds because Robolectric's SystemClock does not advance on its own.
        assertEquals(SystemClock.elapsedRealtime(), clock.now())
        // Wall time can move between the two reads, so the check only requires them to be within a
        // second.
        assertTrue(Math.abs(System.currentTimeMillis() - lazy.now()) < 1000)
        assertEquals("SharingStarted.Lazily", lazy.toString())
        assertTrue(clock.toString().startsWith("unnamed.StreamConfigProvider@"))
        val bounds = RectF()
        StreamConfigProvider.createPath(1f, 2f, 10f, 5f).computeBounds(bounds, true)
        // createPath(1, 2, 10, 5) bounds to left 1, top 2, right 10, bottom 5.
        assertEquals(RectF(1f, 2f, 10f, 5f), bounds)
        assertFalse(lazy.isDisabled("x"))
        assertEquals(List(5) { 1L }, listOf(lazy.initialize(ByteArray(0), 0, 0, 0, 0, 0), lazy.initializeFrameBufferReleaseCallback(0),
            lazy.initializeFrameManager(), lazy.initializeIsolationCallback(), lazy.initializeResultsCallback()))
        assertEquals(0, lazy.process(0, 0, 0, ByteArray(4), 2, 2, 2, 0).size + lazy.processBitmap(0, 0, null, 0, 0, 0, 0).size +
            lazy.processYuvFrame(0, 0, null, null, null, 0, 0, 0, 0, 0, 0).size)
        assertTrue(lazy.stop(0))
    }
}
