/*
 * Implements three small suspend lambdas chosen by arg. Variant 0 waits 3000 milliseconds, variant
 * 1 reports whether its number argument is positive, and variant 2 yields once through Scheduling.
 * create builds a new instance with the same arg, and invoke casts its arguments and starts that
 * instance at once.
 */
package unnamed

class TimeoutLambda(
    arity: Int,
    completion: CoroutineContinuation<Any?>?,
    val arg: Int,
) : SuspendLambdaBase(arity, completion), TwoArgFunction {
    var label: Int = 0

    /**
     * value is used only when arg is 1; for the other variants it is ignored.
     */
    override fun create(value: Any?, completion: CoroutineContinuation<Any?>): CoroutineContinuation<Any?> {
        return when (arg) {
            0 -> TimeoutLambda(2, completion, 0)
            1 -> {
                val lambda = TimeoutLambda(2, completion, 1)
                // Variant 1 reuses label to carry its int argument instead of a resume label.
                // value must be a Number.
                lambda.label = (value as Number).toInt()
                lambda
            }
            else -> TimeoutLambda(2, completion, 2)
        }
    }

    /**
     * For arg 0 and 2, p1 must be a CoroutineScopeHandle, and for arg 1 it must be a Number; a
     * wrong type throws ClassCastException.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return when (arg) {
            0 -> (create(p1 as CoroutineScopeHandle, p2 as CoroutineContinuation<Any?>) as TimeoutLambda).invokeSuspend(UnitValue.INSTANCE)
            1 -> (create(p1 as Number, p2 as CoroutineContinuation<Any?>) as TimeoutLambda).invokeSuspend(UnitValue.INSTANCE)
            else -> (create(p1 as CoroutineScopeHandle, p2 as CoroutineContinuation<Any?>) as TimeoutLambda).invokeSuspend(UnitValue.INSTANCE)
        }
    }

    override fun invokeSuspend(result: Any?): Any? {
        var v: Any? = UnitValue.INSTANCE
        when (arg) {
            0 -> {
                val suspended = SuspendMarker.COROUTINE_SUSPENDED
                // The resume label: 0 starts the delay, 1 means it finished, and any other value is
                // an illegal resume returning null.
                if (label != 0) {
                    if (label == 1) {
                        ResultChecks.throwOnFailure(result)
                    } else {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        v = null
                    }
                } else {
                    ResultChecks.throwOnFailure(result)
                    label = 1
                    // label is set to 1 before the delay, so a resume reaches the label-1 branch.
                    // A delay that finishes without suspending returns Unit.
                    if (Delays.delay(3000L, this) === suspended) {
                        v = suspended
                    }
                }
                return v
            }
            1 -> {
                ResultChecks.throwOnFailure(result)
                // For example, 5 gives true, while 0 and negatives give false. Nothing suspends
                // here, so label is never read as a resume label.
                return label > 0
            }
            else -> {
                val suspended = SuspendMarker.COROUTINE_SUSPENDED
                if (label != 0) {
                    if (label == 1) {
                        ResultChecks.throwOnFailure(result)
                    } else {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        v = null
                    }
                } else {
                    ResultChecks.throwOnFailure(result)
                    label = 1
                    // Same pattern as variant 0, with yieldTurn in place of delay: it returns
                    // either the suspend marker or Unit.
                    if (Scheduling.yieldTurn(this) === suspended) {
                        v = suspended
                    }
                }
                return v
            }
        }
    }
}
