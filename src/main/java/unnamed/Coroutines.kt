package unnamed

import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * What a suspended computation is resumed with. A result is a plain value, or FailureResult when
 * the computation failed.
 */
interface CoroutineContinuation<in T> {
    fun resumeWith(result: Any?)
}

typealias TwoArgFunction = (Any?, Any?) -> Any?

typealias ThreeArgFunction = (Any?, Any?, Any?) -> Any?

/** The scope a lambda is invoked with. */
interface CoroutineScopeHandle

/** The caller's unit of work. */
fun interface TaskHandle {
    fun execute()
}

/** A result that carries the exception its computation failed with. */
class FailureResult(@JvmField val exception: Throwable)

object UnitValue {
    @JvmField
    val INSTANCE: Unit = Unit
}

/** Returned by a suspend call that will deliver its result later, through its continuation. */
enum class SuspendMarker { COROUTINE_SUSPENDED }

/** Thrown where a call that never returns a value would have to return one. */
class NothingValueException : RuntimeException()

object ResultChecks {
    /** Throws the exception of a FailureResult; any other result passes. */
    @JvmStatic
    fun throwOnFailure(result: Any?) {
        if (result is FailureResult) {
            throw result.exception
        }
    }
}

object Errors {
    /** Reports the message on System.err and returns; the caller then returns null. */
    @JvmStatic
    fun illegalState(message: String) {
        System.err.println("IllegalStateException: $message")
    }
}

/**
 * Base of the suspend lambdas. Resuming one runs invokeSuspend and, unless that suspended again,
 * hands its result (or what it threw, as FailureResult) to the completion.
 */
abstract class SuspendLambdaBase(
    val arity: Int,
    val completion: CoroutineContinuation<Any?>?,
) : CoroutineContinuation<Any?> {
    abstract fun invokeSuspend(result: Any?): Any?

    /** Builds the instance that runs one invocation; lambdas that are invoked override it. */
    open fun create(value: Any?, completion: CoroutineContinuation<Any?>): CoroutineContinuation<Any?> {
        throw UnsupportedOperationException("create(Any?, CoroutineContinuation) has not been overridden")
    }

    override fun resumeWith(result: Any?) {
        val outcome = try {
            invokeSuspend(result)
        } catch (e: Throwable) {
            FailureResult(e)
        }
        if (outcome !== SuspendMarker.COROUTINE_SUSPENDED) {
            completion!!.resumeWith(outcome)
        }
    }
}

/**
 * Lets a suspend call wait for one result. A result that arrives before getResult is kept and
 * returned by it; one that arrives after getResult suspended is passed to delegate. Only the first
 * result or cancellation counts. mode is the caller's resume mode (1: cancellable), kept as given:
 * with no dispatcher every resume goes straight to delegate.
 */
class CancellableWaiter<T>(
    val mode: Int,
    private val delegate: CoroutineContinuation<T>,
) : CoroutineContinuation<T> {
    private var done = false
    private var suspended = false
    private var result: Any? = null
    private var cancelHandler: ((Throwable?) -> Unit)? = null

    /** There is no parent job to link to here: the waiter is cancelled only through cancel. */
    fun initCancellability() {
    }

    fun invokeOnCancellation(handler: (Throwable?) -> Unit) {
        synchronized(this) {
            cancelHandler = handler
        }
    }

    /** COROUTINE_SUSPENDED until a result arrives; then the value, or the failure thrown. */
    fun getResult(): Any? {
        synchronized(this) {
            if (!done) {
                suspended = true
                return SuspendMarker.COROUTINE_SUSPENDED
            }
        }
        ResultChecks.throwOnFailure(result)
        return result
    }

    override fun resumeWith(result: Any?) {
        if (settle(result)) {
            delegate.resumeWith(result)
        }
    }

    /** Runs the cancellation handler and fails the waiter with a CancellationException. */
    fun cancel(cause: Throwable? = null) {
        val failure = FailureResult(CancellationException("Waiter was cancelled").apply { initCause(cause) })
        val handler: ((Throwable?) -> Unit)?
        val deliver: Boolean
        synchronized(this) {
            if (done) {
                return
            }
            handler = cancelHandler
            deliver = settle(failure)
        }
        handler?.invoke(cause)
        if (deliver) {
            delegate.resumeWith(failure)
        }
    }

    /** Records the first result; true when getResult has already suspended, so delegate gets it. */
    private fun settle(result: Any?): Boolean {
        synchronized(this) {
            if (done) {
                return false
            }
            done = true
            this.result = result
            return suspended
        }
    }
}

object Continuations {
    /** There is no dispatcher here, so the continuation itself resumes. */
    @JvmStatic
    fun <T> intercepted(continuation: CoroutineContinuation<T>): CoroutineContinuation<T> = continuation
}

/** Resumes continuations from a daemon thread of its own. */
private val scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { task ->
    Thread(task, "unnamed-scheduler").apply { isDaemon = true }
}

object Delays {
    /** Suspends; the continuation is resumed with Unit after ms milliseconds. */
    @JvmStatic
    fun delay(ms: Long, continuation: CoroutineContinuation<Any?>): Any? {
        scheduler.schedule({ continuation.resumeWith(UnitValue.INSTANCE) }, ms, TimeUnit.MILLISECONDS)
        return SuspendMarker.COROUTINE_SUSPENDED
    }
}

object Scheduling {
    /** Suspends; the continuation is resumed with Unit on the scheduler's next turn. */
    @JvmStatic
    fun yieldTurn(continuation: CoroutineContinuation<Any?>): Any? {
        scheduler.execute { continuation.resumeWith(UnitValue.INSTANCE) }
        return SuspendMarker.COROUTINE_SUSPENDED
    }
}
