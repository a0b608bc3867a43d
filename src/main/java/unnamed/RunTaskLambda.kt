package unnamed

/**
 * Runs task.execute() once per invocation. arg selects a variant, and both variants behave the
 * same.
 */
class RunTaskLambda(
    val task: TaskHandle,
    completion: CoroutineContinuation<Any?>?,
    val arg: Int,
) : SuspendLambdaBase(2, completion), TwoArgFunction {
    var label: Int = 0

    /**
     * value is ignored. Each call returns a fresh instance, so label starts at 0.
     */
    override fun create(value: Any?, completion: CoroutineContinuation<Any?>): CoroutineContinuation<Any?> {
        return when (arg) {
            0 -> RunTaskLambda(task, completion, 0)
            else -> RunTaskLambda(task, completion, 1)
        }
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        val scope = p1 as CoroutineScopeHandle
        val completion = p2 as CoroutineContinuation<Any?>
        return when (arg) {
            0 -> (create(scope, completion) as RunTaskLambda).invokeSuspend(UnitValue.INSTANCE)
            else -> (create(scope, completion) as RunTaskLambda).invokeSuspend(UnitValue.INSTANCE)
        }
    }

    override fun invokeSuspend(result: Any?): Any? {
        when (arg) {
            0 -> {
                // label is the resume label. 0 runs the task and sets it to 1; 1 only rethrows a
                // failure the coroutine was resumed with. Any other value is an illegal resume and
                // returns null.
                if (label != 0) {
                    if (label != 1) {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    ResultChecks.throwOnFailure(result)
                } else {
                    ResultChecks.throwOnFailure(result)
                    label = 1
                    task.execute()
                }
                return UnitValue.INSTANCE
            }
            else -> {
                if (label != 0) {
                    if (label != 1) {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    ResultChecks.throwOnFailure(result)
                } else {
                    ResultChecks.throwOnFailure(result)
                    label = 1
                    task.execute()
                }
                return UnitValue.INSTANCE
            }
        }
    }
}
