/*
 * Checks generated coroutine lambdas through their invoke entry point: TimeoutLambda in its three
 * kinds, an illegal resume label, and RunTaskLambda, along with the order and sharing of
 * ResultType's entries. Done records the completion value behind a latch so that asynchronous
 * cases can wait for it.
 */
package unnamed

import com.renlalia.speech_to_text.ResultType
import org.junit.Assert.*
import org.junit.Test
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** A completion that records its result. */
class Done : CoroutineContinuation<Any?> {
    private val latch = CountDownLatch(1)
    @Volatile var result: Any? = null

    override fun resumeWith(result: Any?) {
        this.result = result
        latch.countDown()
    }

    fun await(): Any? {
        // The 10 s bound makes a continuation that is never resumed fail the test instead of
        // hanging it.
        assertTrue("not completed", latch.await(10, TimeUnit.SECONDS))
        return result
    }
}

val scope = object : CoroutineScopeHandle {}

class LambdasTest {
    @Test
    fun resultTypeEntriesInOrderAndShared() {
        val entries = ResultType.getEntries()
        assertEquals(listOf(ResultType.partial, ResultType.intermediate, ResultType.finalResult), entries)
        // Each call is expected to return the same list instance.
        assertSame(entries, ResultType.getEntries())
    }

    @Test
    fun timeoutLambdaVariants() {
        val waited = Done()
        val start = System.nanoTime()
        assertSame(SuspendMarker.COROUTINE_SUSPENDED, TimeoutLambda(2, null, 0).invoke(scope, waited))
        assertSame(Unit, waited.await())
        // Kind 0 suspends, then resumes with Unit no sooner than 3 s (3_000_000_000 ns) later.
        assertTrue(System.nanoTime() - start >= 3_000_000_000L)

        val positive = TimeoutLambda(2, null, 1)
        // Kind 1 answers directly whether the argument is positive: 5 gives true, while 0 and -1
        // give false.
        assertEquals(listOf(true, false, false), listOf(5, 0, -1).map { positive.invoke(it, Done()) })

        val yielded = Done()
        assertSame(SuspendMarker.COROUTINE_SUSPENDED, TimeoutLambda(2, null, 2).invoke(scope, yielded))
        assertSame(Unit, yielded.await())
    }

    @Test
    fun illegalResumeLabelReturnsNull() {
        val lambda = TimeoutLambda(2, Done(), 0)
        // Label 7 matches no state of the lambda.
        lambda.label = 7
        assertNull(lambda.invokeSuspend(Unit))
    }

    @Test
    fun runTaskLambdaRunsTaskOncePerInvocation() {
        for (arg in 0..1) {
            var runs = 0
            val lambda = RunTaskLambda({ runs++ }, null, arg)
            repeat(2) { assertSame(Unit, lambda.invoke(scope, Done())) }
            // Both kinds 0 and 1 run the task once per invoke: two invokes give two runs.
            assertEquals(2, runs)
        }
    }
}
