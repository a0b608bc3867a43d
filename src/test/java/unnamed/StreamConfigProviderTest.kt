/*
 * Tests three parts of StreamConfigProvider. choose asks for remote and local module versions in
 * an order set by the kind. startSession keeps one session per id in UnmanagedSessionReceiver's
 * registry. selectResolution maps a format and size to a StreamConfig through a SizeDefinition
 * table, by mode and size source.
 */
package unnamed

import android.content.Context
import android.util.Size
import androidx.glance.appwidget.UnmanagedSessionReceiver
import org.junit.Assert.*
import org.junit.Test
import java.util.concurrent.CancellationException
import unnamed.StreamSize.*

class StreamConfigProviderTest {
    private class Versions(val remote: Int, val local: Int) : ModuleVersionSource {
        /**
         * Records which source is asked and in what order, showing where choose starts and whether
         * it stops there.
         */
        val asked = mutableListOf<String>()
        override fun getRemoteVersion(context: Context?, moduleId: String?, forceStaging: Boolean) = remote.also { asked += "remote" }
        override fun getLocalVersion(context: Context?, moduleId: String?) = local.also { asked += "local" }
    }

    private fun choose(kind: Int, remote: Int, local: Int): List<Any> {
        val versions = Versions(remote, local)
        return listOf(StreamConfigProvider(kind).choose(null, "m", versions).choice, versions.asked)
    }

    @Test
    fun chooseAsksInKindsOrder() {
        // Kind 18 asks remote first and picks 1 when remote is 3, while kind 7 asks local first
        // and picks -1. With both versions at 0, each kind also asks the other source and picks 0.
        assertEquals(listOf(1, listOf("remote")), choose(18, 3, 2))
        assertEquals(listOf(-1, listOf("local")), choose(7, 3, 2))
        assertEquals(listOf(0, listOf("remote", "local")), choose(18, 0, 0))
        assertEquals(listOf(0, listOf("local", "remote")), choose(7, 0, 0))
    }

    @Test
    fun secondStartFailsTheFirstAndCancelRemoves() {
        val provider = StreamConfigProvider(0)
        val (s1, s2) = List(2) { object : SessionHandle {} }
        val first = Done()
        val second = Done()
        assertSame(SuspendMarker.COROUTINE_SUSPENDED, provider.startSession(41, s1, first))
        assertSame(s1, StreamConfigProvider.getSessionById(41))
        assertSame(SuspendMarker.COROUTINE_SUSPENDED, provider.startSession(41, s2, second))
        // A second start on id 41 fails the first caller with IllegalStateException and takes its
        // place in the registry.
        val e = (first.await() as FailureResult).exception
        assertTrue(e is IllegalStateException)
        assertEquals("Another session for 41 has started", e.message)
        assertSame(s2, StreamConfigProvider.getSessionById(41))

        // Cancelling the continuation held in the registry removes the session and fails its
        // caller with CancellationException.
        UnmanagedSessionReceiver.activeSessions[41]!!.continuation.cancel()
        assertNull(StreamConfigProvider.getSessionById(41))
        assertTrue((second.await() as FailureResult).exception is CancellationException)
    }

    private val yuv = 35
    // The table holds VGA 640x480, preview 1920x1080 and record 3840x2160, then per-format entries
    // of 4000x3000 and 8000x6000, and 1280x720 and 1920x1440, which the cases below match to
    // S720P_16_9 and S1440P_4_3.
    private val sizes = SizeDefinition(
        Size(640, 480), Size(1920, 1080), Size(3840, 2160),
        mapOf(yuv to Size(4000, 3000)), mapOf(yuv to Size(8000, 6000)),
        mapOf(yuv to Size(1280, 720)), mapOf(yuv to Size(1920, 1440)),
    )

    private fun select(w: Int, h: Int, mode: Int = 0, source: SizeSource = SizeSource.CAPTURE_SESSION_TABLES, format: Int = yuv) =
        StreamConfigProvider.selectResolution(format, Size(w, h), sizes, mode, source, StreamConfig.DEFAULT_OPTION)

    @Test
    fun selectResolutionTypesAndTables() {
        assertEquals(StreamConfig(StreamType.YUV, VGA, StreamConfig.DEFAULT_OPTION), select(640, 480))
        // Format 34, with no per-format entries, is expected to give the default PRIV config at
        // MAXIMUM.
        assertEquals(StreamConfigProvider.defaultStreamConfig(StreamType.PRIV, MAXIMUM), select(9000, 9000, format = 34))
        // In mode 1, 1280x720 gives S720P_16_9, 1920x1080 gives S1440P_4_3, and 4000x3000 is not
        // supported.
        assertEquals(listOf(S720P_16_9, S1440P_4_3, NOT_SUPPORT), listOf(1280 to 720, 1920 to 1080, 4000 to 3000).map { select(it.first, it.second, 1).size })
        val table = SizeSource.FEATURE_COMBINATION_TABLE
        // The portrait 720x1280 is not supported by the feature table.
        assertEquals(listOf(S720P_16_9, S1440P_4_3, MAXIMUM, NOT_SUPPORT), listOf(1280 to 720, 1920 to 1440, 4000 to 3000, 720 to 1280).map { select(it.first, it.second, 0, table).size })
    }

    @Test
    fun selectResolutionByAreaWithLessOrEqual() {
        // The area check is less-or-equal: 641x480 (307,680) just exceeds VGA (307,200) and so
        // gives PREVIEW, while 8001x6000 exceeds every mode-0 entry.
        assertEquals(listOf(VGA, PREVIEW, RECORD, MAXIMUM, NOT_SUPPORT), listOf(640 to 480, 641 to 480, 3840 to 2160, 4000 to 3000, 8001 to 6000).map { select(it.first, it.second).size })
        // Mode 2 classes 4000x3000 as ULTRA_MAXIMUM, where mode 0 gives MAXIMUM.
        assertEquals(ULTRA_MAXIMUM, select(4000, 3000, 2).size)
    }
}
