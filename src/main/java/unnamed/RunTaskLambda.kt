package unnamed

/**
 * Runs task.execute() once per invocation. arg selects a variant, and both variants behave the
 * same.
 */
class RunTaskLambda(
    val task: TaskHandle,
    fn: CoroutineContinuation<Any?>?,
    val arg: Int,
) : SuspendLambdaBase(2, fn), TwoArgFunction {
    var runCount: Int = 0

    /**
     * value is ignored. Each call returns a fresh instance, so runCount starts at 0.
     */
    override fun create(value: Any?, completion: CoroutineContinuation<Any?>): CoroutineContinuation<Any?> {
        return when (arg) {
            0 -> RunTaskLambda(task, completion, 0)
            else -> RunTaskLambda(task, completion, 1)
        }
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        val variant = arg
        val unit = UnitValue.INSTANCE
        val scope = p1 as CoroutineScopeHandle
        val completion = p2 as CoroutineContinuation<Any?>
        return when (variant) {
            0 -> (create(scope, completion) as RunTaskLambda).invokeSuspend(unit)
            else -> (create(scope, completion) as RunTaskLambda).invokeSuspend(unit)
        }
    }

    override fun invokeSuspend(result: Any?): Any? {
        val variant = arg
        val runner = task
        var outcome: Any? = null
        val unit: Any? = UnitValue.INSTANCE
        when (variant) {
            0 -> {
                val suspended = SuspendMarker.COROUTINE_SUSPENDED
                // runCount is the resume label. 0 runs the task and sets it to 1; 1 only rethrows
                // a failure the coroutine was resumed with. Any other value is an illegal resume
                // and returns null.
                val state = runCount
                if (state != 0) {
                    if (state != 1) {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return outcome
                    }
                    ResultChecks.throwOnFailure(result)
                } else {
                    ResultChecks.throwOnFailure(result)
                    runCount = 1
                    runner.execute()
                    if (unit === suspended) {
                        return suspended
                    }
                }
                outcome = unit
                return outcome
            }
            else -> {
                val suspended = SuspendMarker.COROUTINE_SUSPENDED
                val state = runCount
                if (state != 0) {
                    if (state != 1) {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return outcome
                    }
                    ResultChecks.throwOnFailure(result)
                } else {
                    ResultChecks.throwOnFailure(result)
                    runCount = 1
                    runner.execute()
                    if (unit === suspended) {
                        return suspended
                    }
                }
                outcome = unit
                return outcome
            }
        }
    }
}
