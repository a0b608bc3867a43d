package unnamed

import androidx.glance.appwidget.UnmanagedSessionReceiver

/** A session the caller registers through StreamConfigProvider.startSession. */
interface SessionHandle

/** A registered session and the waiter its startSession call suspends on. */
class ActiveSession(val session: SessionHandle, val continuation: CancellableWaiter<Any?>)

/** Runs when a waiting start is cancelled: removes its id's entry under the registry lock. */
class SessionCancelHandler(val id: Int) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        synchronized(UnmanagedSessionReceiver.lock) {
            UnmanagedSessionReceiver.activeSessions.remove(id)
        }
    }
}

/**
 * startSession's own frame (it takes no arguments, hence arity 0). label's top bit marks a frame
 * being resumed: resuming stores the result, sets the bit and re-enters startSession, whose outcome
 * goes to the caller's continuation.
 */
class SessionStartFrame(val owner: StreamConfigProvider, continuation: CoroutineContinuation<Any?>) :
    SuspendLambdaBase(0, continuation) {
    var label: Int = 0
    var result: Any? = null

    override fun invokeSuspend(result: Any?): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        return owner.startSession(0, UnusedSession, this)
    }

    /** The resumed path reads neither id nor session; this fills the session parameter. */
    private object UnusedSession : SessionHandle
}
