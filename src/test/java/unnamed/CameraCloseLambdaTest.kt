/*
 * Drives CameraCloseLambda, a frame loop over a RecomposeController, with a FrameClock that runs
 * each frame's work at once with time 16 and keeps the work lambda. The loop suspends while idle
 * and wakes on queued inserts. It then clears invalidations and hands out their saved states, and
 * it completes with Unit on shutdown once no child job is active. Two static helpers are called
 * directly: discardPending, which abandons or late-applies compositions and empties every list and
 * set, and takePendingInserts.
 */
package unnamed

import org.junit.Assert.*
import org.junit.Test

class CameraCloseLambdaTest {
    class Comp : TrackedComposition {
        var abandoned = 0
        var late = 0
        override fun abandonChanges() { abandoned++ }
        override fun applyLateChanges() { late++ }
    }

    val c = RecomposeController()
    val frames = ArrayList<FrameWorkLambda>()
    /**
     * This holds whatever the loop completes with; null means it is still running.
     */
    var done: Any? = null

    fun start() = CameraCloseLambda(c, null).invoke(null, object : FrameClock {
        override fun awaitFrame(work: (Long) -> Any?, continuation: CoroutineContinuation<Any?>): Any? {
            frames += work as FrameWorkLambda
            // Returning the work's result instead of suspending makes each frame synchronous, so
            // the asserts right after queueInsert see its effects.
            return work(16L)
        }
    }, object : CoroutineContinuation<Any?> {
        override fun resumeWith(result: Any?) { done = result }
    })

    // Parks without work; queued work wakes it for one frame taking the inserts, the drain empties
    // the invalidations and disposes their saved states, it parks again; shutdown with no child
    // completes with Unit.
    @Test fun frameLoop() {
        assertSame(SuspendMarker.COROUTINE_SUSPENDED, start())
        assertNotNull(c.workContinuation)
        val disposed = ArrayList<ContentState>()
        val r = ContentReference { disposed += it }
        // noState has no entry in availableStates, and its failing callback shows that only r's
        // saved state is handed on.
        val noState = ContentReference { fail() }
        val state = object : ContentState {}
        c.invalidationMap[1] = mutableListOf(r, noState)
        c.invalidationIndex.first[1] = 1
        c.invalidationIndex.second[1] = 1
        // Both index maps and the pending count are seeded for key 1, so the frame must clear each
        // of them.
        c.pendingInvalidations[1] = 1
        c.availableStates[r] = state
        // Queuing an insert wakes the parked loop, which runs exactly one frame through the clock
        // above.
        c.queueInsert(r)
        assertEquals(1, frames.size)
        assertEquals(listOf(r), frames[0].closed)
        assertTrue(c.pendingInserts.isEmpty())
        for (m in listOf(c.invalidationMap, c.invalidationIndex.first, c.invalidationIndex.second,
            c.pendingInvalidations, c.availableStates)) assertTrue(m.isEmpty())
        assertEquals(listOf(state), disposed)
        // After the frame the loop parks again instead of finishing.
        assertNotNull(c.workContinuation)
        assertNull(done)
        c.requestShutdown()
        assertEquals(Unit, done)
    }

    @Test fun shutdownWaitsWhileAChildIsActive() {
        val job = ChildJob()
        // One child is finished and one is active, so shutdown must wait for the active one.
        c.parentJob.children += listOf(ChildJob().apply { finish() }, job)
        start()
        c.requestShutdown()
        assertNull(done)
        assertNotNull(c.workContinuation)
        job.finish()
        // Once the last child finishes, a second shutdown request completes the loop.
        c.requestShutdown()
        assertEquals(Unit, done)
    }

    // Over sets grown past one group, so both the 8-slot and the 7-slot group are scanned.
    @Test fun discardPending() {
        val failed = ArrayList<Comp>()
        val late = ArrayList<Comp>()
        fun set(into: MutableList<Comp>) = OpenHashSet<Any?>().apply { repeat(10) { add(Comp().also { into += it }) } }
        // The pending, primary and latest items are expected to be abandoned and recorded as
        // failed, and the secondary items to get late changes applied.
        val pending = MutableList<Any?>(2) { Comp().also { failed += it } }
        val primary = set(failed)
        val latest = set(failed)
        val secondary = set(late)
        val tertiary = set(ArrayList())
        assertEquals(3, primary.metadata.size)
        // toClose and closed hold plain ints, not compositions, and are only expected to be
        // emptied.
        val toClose = mutableListOf<Any?>(1)
        val closed = mutableListOf<Any?>(2)
        CameraCloseLambda.discardPending(c, toClose, closed, pending, primary, secondary, tertiary, latest)
        assertEquals(failed.size, c.failedCompositions.size)
        assertEquals(failed.toSet(), c.failedCompositions.toSet())
        for (x in failed) assertEquals(1 to 0, x.abandoned to x.late)
        for (x in late) assertEquals(0 to 1, x.abandoned to x.late)
        for (l in listOf(toClose, closed, pending)) assertTrue(l.isEmpty())
        for (s in listOf(primary, secondary, tertiary, latest)) assertEquals(0, s.size)
    }

    @Test fun takePendingInsertsReplacesOlderItems() {
        val r = ContentReference {}
        c.queueInsert(r)
        val list = mutableListOf<Any?>("older")
        CameraCloseLambda.takePendingInserts(list, c)
        // "older" is dropped, not kept ahead of r.
        assertEquals(listOf(r), list)
        assertTrue(c.pendingInserts.isEmpty())
    }
}
