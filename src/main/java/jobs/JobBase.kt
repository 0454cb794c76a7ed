package jobs

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

/** The state of a job that has not completed: its completion handlers wait in it. */
class Incomplete(@JvmField val active: Boolean) {
    /**
     * Used only while the job is incomplete; finish takes this list and runs every handler in it.
     */
    @JvmField
    val handlers = ArrayList<HandlerAdapter>()
}

/** The state of a job that completed with a cause. */
private class Failed(val cause: Throwable)

/** A handler that a job calls with its cause (null for a normal completion) when it completes. */
class HandlerAdapter(@JvmField val kind: Int, private val target: (Throwable?) -> Unit) {
    fun invoke(cause: Throwable?) = target(cause)
}

/** A job that completes once. Until then its state is an [Incomplete]; then the value or the failure. */
open class JobBase(active: Boolean) {
    @Volatile
    @JvmField
    var state: Any? = Incomplete(active)

    /** With a [parent], a failure of the parent fails this job too; null attaches nothing. */
    fun attachParent(parent: JobBase?) {
        // Only a failed parent finishes this job; the parent's normal completion has a null cause
        // and leaves this job running.
        parent?.onCompletion(true, HandlerAdapter(0) { cause -> if (cause != null) finish(Failed(cause)) })
    }

    /** Calls [handler] when this job completes; if it has already, at once when [invokeImmediately]. */
    fun onCompletion(invokeImmediately: Boolean, handler: HandlerAdapter) {
        // Checks and adds under the same lock as finish, so a handler is never added after finish
        // took the list and left unrun.
        synchronized(this) {
            val current = state
            if (current is Incomplete) {
                current.handlers.add(handler)
                return
            }
        }
        // On a job that has already completed, the handler is dropped unless invokeImmediately.
        if (invokeImmediately) {
            // A job that completed without failing passes a null cause.
            handler.invoke((state as? Failed)?.cause)
        }
    }

    /** Completes an incomplete job with [result] and runs its handlers; false when it had completed already. */
    protected fun finish(result: Any?): Boolean {
        // Handlers run after the lock is released, so a slow handler does not hold up other
        // threads waiting on this job.
        val waiting = synchronized(this) {
            // A second finish changes nothing and returns false, so the first result stays.
            val current = state as? Incomplete ?: return false
            STATE.set(this, result)
            current.handlers
        }
        for (handler in waiting) {
            handler.invoke((result as? Failed)?.cause)
        }
        return true
    }

    companion object {
        @JvmField
        val STATE: AtomicReferenceFieldUpdater<JobBase, Any?> =
            AtomicReferenceFieldUpdater.newUpdater(JobBase::class.java, Any::class.java, "state")
    }
}

/** A job that its owner completes, with a value or with a cause. */
class Completable(active: Boolean) : JobBase(active) {
    /**
     * Handlers never see the value; they get a null cause.
     */
    fun complete(value: Any?): Boolean = finish(value)

    fun completeExceptionally(cause: Throwable): Boolean = finish(Failed(cause))
}
