/*
 * Runs a long-lived suspending loop for a RecomposeController on a FrameClock. The loop waits
 * until the controller has pending work, runs one frame of work through FrameWorkLambda, then
 * moves invalidated content states out under stateLock, disposes each one outside the lock, and
 * repeats. It returns normally only once shutdown was requested and no child job of parentJob is
 * active. The working lists and sets are created once at the start and stored in fields across
 * each suspension, with label recording where to resume. The companion helpers act on the same
 * collections and controller state under the same stateLock.
 */
package unnamed

import java.util.ArrayList

/**
 * Each invoke builds a new instance with its own fields, so the state saved by one run is never
 * shared with another run.
 */
class CameraCloseLambda(val owner: RecomposeController, completion: CoroutineContinuation<Any?>?) :
    SuspendLambdaBase(3, completion), ThreeArgFunction {
    /**
     * These fields hold the loop's collections and frame clock while the coroutine is suspended.
     * Each is written just before label changes and read back when invokeSuspend resumes at label
     * 1 or 2.
     */
    var sessionsToClose: MutableList<Any?>? = null
    var closedSessions: MutableList<Any?>? = null
    var pendingRequests: MutableList<Any?>? = null
    var primarySet: OpenHashSet<Any?>? = null
    var secondarySet: OpenHashSet<Any?>? = null
    var tertiarySet: OpenHashSet<Any?>? = null
    var activeKeys: Set<Any?>? = null
    var latestSet: OpenHashSet<Any?>? = null
    /**
     * label is 0 on the first run, 1 after suspending on the work wait, and 2 after suspending on
     * awaitFrame.
     */
    var label: Int = 0
    var frameClock: FrameClock? = null

    /**
     * o is ignored, o1 must be a FrameClock and o2 the completion, or the casts throw
     * ClassCastException. The new instance starts at label 0, so every call begins in the setup
     * branch.
     */
    override fun invoke(o: Any?, o1: Any?, o2: Any?): Any? {
        val clock = o1 as FrameClock
        val completion = o2 as CoroutineContinuation<Any?>
        val lambda = CameraCloseLambda(owner, completion)
        lambda.frameClock = clock
        return lambda.invokeSuspend(UnitValue.INSTANCE)
    }

    override fun invokeSuspend(result: Any?): Any? {
        val suspended = SuspendMarker.COROUTINE_SUSPENDED
        // state only selects the restore path. After that, step drives the loop: 0 waits for work,
        // 1 runs a frame and 2 disposes invalidated states.
        val state = label
        var primary: OpenHashSet<Any?>? = null
        var latest: OpenHashSet<Any?>? = null
        var toClose: MutableList<Any?>? = null
        var closed: MutableList<Any?>? = null
        var pending: MutableList<Any?>? = null
        var primaryCopy: OpenHashSet<Any?>? = null
        var latestCopy: OpenHashSet<Any?>? = null
        var pendingCopy: MutableList<Any?>? = null
        var toCloseCopy: MutableList<Any?>? = null
        var keys: Set<Any?>? = null
        var secondary: OpenHashSet<Any?>? = null
        var tertiary: OpenHashSet<Any?>? = null
        var clock: FrameClock? = null
        var step: Int
        if (state != 0) {
            if (state != 1) {
                if (state != 2) {
                    // Any label other than 0, 1 or 2 ends here and returns null.
                    Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                    return null
                }
                // Resuming after awaitFrame restores into the non-copy locals and goes straight to
                // disposal, which then loops back to step 0, and step 0 reads these same locals.
                latest = latestSet
                keys = activeKeys
                tertiary = tertiarySet
                secondary = secondarySet
                primary = primarySet
                pending = pendingRequests
                closed = closedSessions
                toClose = sessionsToClose
                clock = frameClock
                ResultChecks.throwOnFailure(result)
                step = 2
            } else {
                // Resuming after the work wait restores into the copy locals, because step 1 reads
                // the copies, not primary, latest, pending or toClose.
                latestCopy = latestSet
                keys = activeKeys
                tertiary = tertiarySet
                secondary = secondarySet
                primaryCopy = primarySet
                pendingCopy = pendingRequests
                closed = closedSessions
                toCloseCopy = sessionsToClose
                clock = frameClock
                ResultChecks.throwOnFailure(result)
                step = 1
            }
        } else {
            ResultChecks.throwOnFailure(result)
            clock = frameClock
            // These collections are made once per coroutine run and reused on every pass of the
            // loop.
            val toCloseList = ArrayList<Any?>()
            val closedList = ArrayList<Any?>()
            val pendingList = ArrayList<Any?>()
            primary = OpenHashSet()
            secondary = OpenHashSet()
            tertiary = OpenHashSet()
            // keys is built from tertiary rather than from a separate set, and both are passed to
            // FrameWorkLambda.
            val view = SetView(tertiary)
            latest = OpenHashSet()
            toClose = toCloseList
            keys = view
            closed = closedList
            pending = pendingList
            step = 0
        }
        while (true) {
            when (step) {
                0 -> {
                    val controller = owner
                    val closing = synchronized(controller.stateLock) {
                        controller.shutdownRequested
                    }
                    if (closing) {
                        // Once shutdown was requested, finish as soon as no child job is still active.
                        val job = controller.parentJob
                        val children = SequenceBuilders.buildIterator(ChildJobsLambda(null, job))
                        // Inactive children are skipped. The first active child leaves this loop,
                        // and the coroutine goes on to wait for work. With no children, or only
                        // inactive ones, it returns Unit.
                        do {
                            if (!children.hasNext()) {
                                return UnitValue.INSTANCE
                            }
                        } while (!(children.next() as ChildJob).isActive())
                    }
                    val waitingController = owner
                    // All locals are saved and label is set to 1 before the possible suspension,
                    // so a resume at state 1 finds them.
                    frameClock = clock
                    sessionsToClose = toClose
                    closedSessions = closed
                    pendingRequests = pending
                    primarySet = primary
                    secondarySet = secondary
                    tertiarySet = tertiary
                    activeKeys = keys
                    latestSet = latest
                    label = 1
                    var awaited: Any?
                    if (!waitingController.hasPendingWork()) {
                        // The waiter is created before the lock is taken, then hasPendingWork is
                        // checked again under stateLock. If work arrived between the first check
                        // and the lock, the waiter is resumed at once; otherwise it is stored in
                        // workContinuation.
                        val waiter = CancellableWaiter(1, Continuations.intercepted(this))
                        waiter.initCancellability()
                        val toResume = synchronized(waitingController.stateLock) {
                            if (waitingController.hasPendingWork()) {
                                waiter
                            } else {
                                waitingController.workContinuation = waiter
                                null
                            }
                        }
                        // The resume happens after the synchronized block, so stateLock is no
                        // longer held at that point.
                        toResume?.resumeWith(UnitValue.INSTANCE)
                        awaited = waiter.getResult()
                        // Any result other than the suspend marker is replaced with Unit. Only the
                        // marker makes the coroutine return and wait.
                        if (awaited !== SuspendMarker.COROUTINE_SUSPENDED) {
                            awaited = UnitValue.INSTANCE
                        }
                    } else {
                        awaited = UnitValue.INSTANCE
                    }
                    if (awaited === suspended) {
                        return suspended
                    }
                    // When nothing suspends, the loop moves straight to step 1, so the copies must
                    // be filled here just as the state-1 restore fills them.
                    primaryCopy = primary
                    latestCopy = latest
                    pendingCopy = pending
                    toCloseCopy = toClose
                    step = 1
                }
                1 -> {
                    // With no frame work pending, step goes back to 0 and waits again instead of
                    // asking for a frame.
                    if (RecomposeController.hasFrameWork(owner)) {
                        val work = FrameWorkLambda(
                            owner,
                            tertiary,
                            latestCopy,
                            toCloseCopy,
                            closed,
                            primaryCopy,
                            pendingCopy,
                            secondary,
                            keys,
                        )
                        frameClock = clock
                        sessionsToClose = toCloseCopy
                        closedSessions = closed
                        pendingRequests = pendingCopy
                        primarySet = primaryCopy
                        secondarySet = secondary
                        tertiarySet = tertiary
                        activeKeys = keys
                        latestSet = latestCopy
                        label = 2
                        // label 2 is set before the call, so a suspended awaitFrame resumes in the
                        // disposal step. The !! makes a null clock throw.
                        if (clock!!.awaitFrame(work, this) === suspended) {
                            return suspended
                        }
                        latest = latestCopy
                        primary = primaryCopy
                        toClose = toCloseCopy
                        pending = pendingCopy
                        step = 2
                    } else {
                        latest = latestCopy
                        primary = primaryCopy
                        toClose = toCloseCopy
                        pending = pendingCopy
                        step = 0
                    }
                }
                else -> {
                    val controller = owner
                    // Under stateLock, the invalidation map, both index sets and
                    // pendingInvalidations are cleared together. Each flattened ContentReference
                    // is paired with its availableStates entry, which may be null, and then
                    // availableStates is cleared. For example, two references with one stored
                    // state yield two pairs, one of them with a null second value.
                    val moved = synchronized(controller.stateLock) {
                        val invalidations = controller.invalidationMap
                        if (invalidations.size != 0) {
                            val references = MultiMaps.flattenValues(invalidations)
                            controller.invalidationMap.clear()
                            val index = controller.invalidationIndex
                            index.first.clear()
                            index.second.clear()
                            controller.pendingInvalidations.clear()
                            val list = ObjectList<Any?>(references.size)
                            val content = references.content
                            val count = references.size
                            for (i1 in 0 until count) {
                                val reference = content[i1] as ContentReference
                                val availableState = controller.availableStates.get(reference)
                                list.add(ValuePair(reference, availableState))
                            }
                            controller.availableStates.clear()
                            list
                        } else {
                            // With no invalidations, nothing is cleared and the shared empty list
                            // is returned.
                            ObjectLists.EMPTY
                        }
                    }
                    val content = moved.content
                    val count = moved.size
                    // disposeState runs outside the lock, and only for pairs whose state is
                    // non-null.
                    for (i1 in 0 until count) {
                        val pair = content[i1] as ValuePair<*, *>
                        val reference = pair.first as ContentReference
                        val contentState = pair.second as ContentState?
                        if (contentState != null) reference.disposeState(contentState)
                    }
                    // After disposal the loop always returns to step 0, which checks for shutdown
                    // again before waiting.
                    step = 0
                }
            }
        }
    }

    companion object {
        /**
         * Empties all the loop's collections under stateLock. Compositions in pending, primary and
         * latest get abandonChanges followed by recordFailedComposition. Those in secondary get
         * applyLateChanges instead. toClose, closed and tertiary are cleared without any
         * per-element call. Every element visited must be a TrackedComposition, or the cast
         * throws.
         */
        @JvmStatic
        fun discardPending(
            owner: RecomposeController,
            toClose: MutableList<Any?>,
            closed: MutableList<Any?>,
            pending: MutableList<Any?>,
            primary: OpenHashSet<Any?>,
            secondary: OpenHashSet<Any?>,
            tertiary: OpenHashSet<Any?>,
            latest: OpenHashSet<Any?>,
        ) {
            synchronized(owner.stateLock) {
                toClose.clear()
                closed.clear()
                val size = pending.size
                for (i in 0 until size) {
                    val composition = pending[i] as TrackedComposition
                    composition.abandonChanges()
                    owner.recordFailedComposition(composition)
                }
                pending.clear()
                // Each metadata word holds eight control bytes; a byte below 0x80 marks an occupied slot.
                val elements = primary.elements
                val metadata = primary.metadata
                // lastGroup is metadata.size - 2. A size below 2 makes it negative, and the scan
                // is skipped.
                val lastGroup = metadata.size - 2
                if (lastGroup >= 0) {
                    var group = 0
                    while (true) {
                        var word = metadata[group]
                        // A group whose masked word equals EMPTY_GROUP is skipped without reading
                        // its slots.
                        if (((word.inv() shl 7) and word and EMPTY_GROUP) != EMPTY_GROUP) {
                            // For any group before lastGroup, group - lastGroup is negative, its
                            // inv() is non-negative, and slots is 8. At lastGroup, 0.inv() is -1
                            // and ushr 31 gives 1, so slots is 7 and the scan stops after this
                            // group.
                            val slots = 8 - ((group - lastGroup).inv() ushr 31)
                            for (slot in 0 until slots) {
                                if ((word and 0xffL) < EMPTY) {
                                    // The element index is group * 8 + slot; for example, group 2,
                                    // slot 3 reads elements[19].
                                    val composition = elements[(group shl 3) + slot] as TrackedComposition
                                    composition.abandonChanges()
                                    owner.recordFailedComposition(composition)
                                }
                                // Shifting right by 8 brings the next slot's control byte into the
                                // low byte.
                                word = word shr 8
                            }
                            if (slots != 8) {
                                break
                            }
                        }
                        if (group == lastGroup) {
                            break
                        }
                        group++
                    }
                }
                // The set is cleared only after the scan, so every element has been visited before
                // it is emptied.
                primary.clear()
                val secondaryElements = secondary.elements
                val secondaryMetadata = secondary.metadata
                val secondaryLast = secondaryMetadata.size - 2
                if (secondaryLast >= 0) {
                    var group = 0
                    while (true) {
                        var word = secondaryMetadata[group]
                        // This is the same scan as for primary, but each composition found gets
                        // applyLateChanges and is not recorded as failed.
                        if (((word.inv() shl 7) and word and EMPTY_GROUP) != EMPTY_GROUP) {
                            val slots = 8 - ((group - secondaryLast).inv() ushr 31)
                            for (slot in 0 until slots) {
                                if ((word and 0xffL) < EMPTY) {
                                    (secondaryElements[(group shl 3) + slot] as TrackedComposition).applyLateChanges()
                                }
                                word = word shr 8
                            }
                            if (slots != 8) {
                                break
                            }
                        }
                        if (group == secondaryLast) {
                            break
                        }
                        group++
                    }
                }
                secondary.clear()
                // tertiary is cleared without visiting its elements.
                tertiary.clear()
                val latestElements = latest.elements
                val latestMetadata = latest.metadata
                val latestLast = latestMetadata.size - 2
                if (latestLast >= 0) {
                    var group = 0
                    while (true) {
                        var word = latestMetadata[group]
                        // This is the same scan as for primary: each composition in latest is
                        // abandoned and recorded as failed.
                        if (((word.inv() shl 7) and word and EMPTY_GROUP) != EMPTY_GROUP) {
                            val slots = 8 - ((group - latestLast).inv() ushr 31)
                            for (slot in 0 until slots) {
                                if ((word and 0xffL) < EMPTY) {
                                    val composition = latestElements[(group shl 3) + slot] as TrackedComposition
                                    composition.abandonChanges()
                                    owner.recordFailedComposition(composition)
                                }
                                word = word shr 8
                            }
                            if (slots != 8) {
                                break
                            }
                        }
                        if (group == latestLast) {
                            break
                        }
                        group++
                    }
                }
                latest.clear()
            }
        }

        /**
         * The list is cleared before the lock is taken. It is then filled in order from
         * pendingInserts, which is emptied under the same lock, so each insert moves to exactly
         * one caller's list. Every entry must be a ContentReference.
         */
        @JvmStatic
        fun takePendingInserts(list: MutableList<Any?>, owner: RecomposeController) {
            list.clear()
            synchronized(owner.stateLock) {
                val inserts = owner.pendingInserts
                val size = inserts.size
                for (i in 0 until size) {
                    list.add(inserts[i] as ContentReference)
                }
                owner.pendingInserts.clear()
            }
        }
    }
}
