package queue

/** The host's queue on which a channel's handler runs. */
fun interface TaskQueue {
    /**
     * The task may run before dispatch returns, as with the test's queue.
     */
    fun dispatch(task: Runnable)
}
