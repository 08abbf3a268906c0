package talrivia;

import java.util.UUID;

/**
 * A task whose run can be started, paused, resumed and stopped from other threads. Every
 * {@link TaskListener} callback receives the task as this interface.
 */
public interface ITask {

    /**
     * Return the unique identifier of this task.
     */
    public UUID getId();

    /**
     * Start the task on the calling thread and return once its run has ended.
     */
    public void start();

    /**
     * Start the task on a new thread and return that thread.
     */
    public Thread startOnNewThread();

    /**
     * Ask the task to pause at its next checkpoint.
     */
    public void pause();

    /**
     * Ask the task to pause and wait until it is paused or stopped.
     */
    public void pauseAndWait() throws InterruptedException;

    /**
     * Ask a paused task to resume.
     */
    public void resume();

    /**
     * Ask the task to resume and wait until it is running or stopped.
     */
    public void resumeAndWait() throws InterruptedException;

    /**
     * Ask the task to stop at its next checkpoint.
     */
    public void stop();

    /**
     * Ask the task to stop and wait until it is stopped.
     */
    public void stopAndWait() throws InterruptedException;

    /**
     * Add a listener that will be notified when the state of this task changes.
     */
    public void addTaskListener(TaskListener taskListener);

    /**
     * Remove a listener; returns true when it was removed.
     */
    public boolean removeTaskListener(TaskListener taskListener);

    /**
     * Return the time the task has run in milliseconds, without the time spent paused.
     */
    public long getElapsedTime();

    /**
     * Return the progress of this task, from 0 to 1.
     */
    public float getProgress();

    /**
     * Return the current stage in the lifecycle of this task.
     */
    public Task.State getState();

    /**
     * Return the estimated time left in milliseconds, or -1 while it is unknown.
     */
    public long getEstimatedTimeRemaining();

    /**
     * Return the time when this task was started, 0 if not started yet.
     */
    public long getStartTime();

    /**
     * Return the time when this task stopped, 0 if not stopped yet.
     */
    public long getEndTime();
}
