package unnamed

import java.util.ArrayList
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The state CameraCloseLambda's frame loop works on, guarded by stateLock. Work reaches the loop
 * through queueInsert and the loop ends after requestShutdown; both wake a parked loop.
 */
class RecomposeController {
    val stateLock = Any()
    var shutdownRequested: Boolean = false
        private set

    /** The caller's jobs run as its children; the loop ends only once none of them is active. */
    val parentJob = ChildJob()

    /** The parked loop's waiter, or null while the loop runs. */
    var workContinuation: CoroutineContinuation<Unit>? = null

    /** Removed content by key, and what goes with it; the loop drains them after each frame. */
    val invalidationMap = OpenHashMap<Any?, MutableList<ContentReference>>()
    val invalidationIndex = ValuePair(OpenHashMap<Any?, Any?>(), OpenHashMap<Any?, Any?>())
    val pendingInvalidations = OpenHashMap<Any?, Any?>()
    val availableStates = OpenHashMap<ContentReference, ContentState>()

    /** Content waiting for the next frame to insert it. */
    val pendingInserts = ArrayList<ContentReference>()
    val failedCompositions = ArrayList<TrackedComposition>()

    fun hasPendingWork(): Boolean = synchronized(stateLock) { pendingInserts.isNotEmpty() }

    fun recordFailedComposition(composition: TrackedComposition) {
        failedCompositions.add(composition)
    }

    /** Queues content for the next frame and wakes a parked loop. */
    fun queueInsert(reference: ContentReference) = wakeAfter { pendingInserts.add(reference) }

    /** Asks the loop to end and wakes it if parked, so that it sees the request. */
    fun requestShutdown() = wakeAfter { shutdownRequested = true }

    /** Makes the change under stateLock, then resumes the parked loop, if any, outside the lock. */
    private inline fun wakeAfter(change: () -> Unit) {
        val waiter = synchronized(stateLock) {
            change()
            workContinuation.also { workContinuation = null }
        }
        waiter?.resumeWith(UnitValue.INSTANCE)
    }

    companion object {
        /** A frame's work is taking the pending inserts, so without them there is none. */
        @JvmStatic
        fun hasFrameWork(owner: RecomposeController): Boolean = owner.hasPendingWork()
    }
}

/**
 * The caller's frame clock, as a platform one: awaitFrame runs work with the frame time and returns
 * its result, or returns COROUTINE_SUSPENDED and resumes continuation with the result later.
 */
interface FrameClock {
    fun awaitFrame(work: (Long) -> Any?, continuation: CoroutineContinuation<Any?>): Any?
}

/**
 * A frame's work, run by the clock with the frame time. Recomposition itself is not rebuilt: the
 * frame takes the controller's pending inserts into closed. If that throws, every working
 * collection is emptied through discardPending and the exception is rethrown.
 */
class FrameWorkLambda(
    val owner: RecomposeController,
    val tertiary: OpenHashSet<Any?>?,
    val latest: OpenHashSet<Any?>?,
    val toClose: MutableList<Any?>?,
    val closed: MutableList<Any?>?,
    val primary: OpenHashSet<Any?>?,
    val pending: MutableList<Any?>?,
    val secondary: OpenHashSet<Any?>?,
    val keys: Set<Any?>?,
) : (Long) -> Any? {
    override fun invoke(frameTime: Long): Any? {
        try {
            CameraCloseLambda.takePendingInserts(closed!!, owner)
        } catch (e: Throwable) {
            CameraCloseLambda.discardPending(owner, toClose!!, closed!!, pending!!, primary!!, secondary!!, tertiary!!, latest!!)
            throw e
        }
        return UnitValue.INSTANCE
    }
}

/** Content moved between compositions; the engine that reads it is not rebuilt. */
fun interface ContentReference {
    /** Releases [state], which this content left behind and no frame took up. */
    fun disposeState(state: ContentState)
}

/** The state removed content leaves behind. */
interface ContentState

/** A composition of the caller's, as a failed frame discards it. */
interface TrackedComposition {
    /** Drops the changes recorded but not applied. */
    fun abandonChanges()

    /** Applies the changes left for after the frame. */
    fun applyLateChanges()
}

/** A job of the caller's: active until finished. Jobs started under it are its children. */
class ChildJob {
    val children = CopyOnWriteArrayList<ChildJob>()

    @Volatile
    private var active = true

    fun isActive(): Boolean = active

    fun finish() {
        active = false
    }
}

/**
 * The children of job, as a block for Kotlin's iterator builder. A compiled lambda would take its
 * completion here; the builder supplies its own, so callers pass null.
 */
class ChildJobsLambda(
    @Suppress("UNUSED_PARAMETER") completion: CoroutineContinuation<Any?>?,
    val job: ChildJob,
) {
    /** Yields job's children one by one. */
    val block: suspend SequenceScope<ChildJob>.() -> Unit = { yieldAll(job.children) }
}

object SequenceBuilders {
    /** Kotlin's iterator builder over the lambda's block: it runs lazily and gives what it yields. */
    @JvmStatic
    fun buildIterator(lambda: ChildJobsLambda): Iterator<ChildJob> = iterator(lambda.block)
}
