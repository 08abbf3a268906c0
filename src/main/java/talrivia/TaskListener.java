package talrivia;

/**
 * Callbacks run on the thread that makes the transition. Most are delivered while STATE_LOCK is
 * held, so a listener must not block on another thread that needs that lock.
 */
public interface TaskListener {

    /**
     * This method will be called when a task started its {@link Task#run()} function.
     */
    public void onTaskStarted(ITask task);

    /**
     * This method will be called when a task is preparing to pause.
     */
    public void onTaskPausing(ITask task);

    /**
     * This method will be called when a task actually entered the pause state.
     */
    public void onTaskPaused(ITask task);

    /**
     * This method will be called when a task is preparing to resume.
     */
    public void onTaskResuming(ITask task);

    /**
     * This method will be called when a task resumed after it paused.
     */
    public void onTaskResumed(ITask task);

    /**
     * This method will be called when a task is preparing to stop.
     */
    public void onTaskStopping(ITask task);

    /**
     * This method will be called when a task stopped.
     */
    public void onTaskStopped(ITask task);

    /**
     * This method will be called when a task fails due to an exception.
     */
    public void onTaskFailed(ITask task, Exception e);
}
