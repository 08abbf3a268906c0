package talrivia;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Other threads only record a request in requestedState. The task thread applies it at isRunning()
 * checkpoints inside run(). Every state change happens under STATE_LOCK and is followed by
 * notifyAll, so the wait loops can re-check state.
 */
public abstract class Task implements ITask {



    /**
     * Used as a unique identifier.
     */
    private final UUID id = UUID.randomUUID();

    /**
     * Only RUNNING, PAUSED and STOPPED are ever stored as requests; the -ING values are
     * transitional states set while a request is being handled.
     */
    public enum State{
        //Lifecycle states
        NOT_STARTED,
        STARTING,
        RUNNING,
        PAUSING,
        PAUSED,
        RESUMING,
        STOPPING,
        STOPPED,
    }

    /**
     * Current stage in lifecycle.
     */
    protected volatile State state = State.NOT_STARTED;

    /**
     * Save the time when the task started.
     */
    private long startTime;

    /**
     * Save the last time the task was paused.
     * Used for determining pause duration.
     */
    private long lastPauseTime;

    /**
     * Save the amount of time this task was paused.
     * Resuming can alter this.
     */
    private long totalPauseTime;

    /**
     * Save the time when the task stopped.
     */
    private long endTime;

    /**
     * Listeners will be notified when the state of this Task changes.
     */
    private final CopyOnWriteArrayList<TaskListener> taskListeners = new CopyOnWriteArrayList<>();
    /**
     * Serializes event delivery, so listeners see one event at a time even when events come from
     * different threads.
     */
    private final Object LISTENER_LOCK = new Object();

    //State alteration requested
    protected volatile State requestedState = State.NOT_STARTED;

    // A lock for the actual state.
    protected final Object STATE_LOCK = new Object();

    /**
     * Save progress of task to retrieve it.
     */
    private float progress = 0;

    /**
     * Pause the current thread until a resume or stop is requested.
     */
    private void pauseThread() throws InterruptedException {
        synchronized (STATE_LOCK){
            dispatchPaused();
            // The request is re-read under the lock, so a resume or stop that arrived before this
            // point skips the wait. stop() calls notifyAll, which wakes a waiting task thread.
            if(requestedState == State.PAUSED)
                STATE_LOCK.wait();
            dispatchResumed();
        }
    }

    /**
     * If the pause was requested, pause the current thread.
     */
    protected void tryPause() {
        // Only acts once pause() has moved a RUNNING task to PAUSING. A request made in any other
        // state is applied later by processRequestedState.
        if(state == State.PAUSING){
            try {
                pauseThread();
            } catch (InterruptedException e) {
                // Restores the interrupted flag so code in run() can still observe the
                // interruption.
                e.printStackTrace();
                // The wait is over and run() goes on, so the task is resumed as after a wakeup.
                dispatchResumed();
                //This thread was interrupted, set this threads interrupted state to true.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Should this task stop
     */
    protected boolean shouldStop() {
        return requestedState == State.STOPPED;
    }

    /**
     * Pause here if a pause was requested, then tell whether the task should keep running.
     * Returns {@code false} once a stop was requested.
     */
    protected boolean isRunning(){
        // Pausing first means a stop requested during the pause is seen as soon as the thread
        // wakes.
        tryPause();
        return !shouldStop();
    }

    /**
     * Start a task on this thread.
     */
    @Override
    public void start(){
        synchronized (STATE_LOCK){
            // STARTING is accepted because startOnNewThread sets it before the new thread reaches
            // this point.
            if( state != State.NOT_STARTED && state != State.STARTING )
                throw new RuntimeException("Cannot start a task that was already started! " + this + " State: " + state);
            dispatchStarted();
        }
        // Only Exception is caught. It goes to listeners and is not rethrown, and dispatchStopped
        // still runs so threads waiting for STOPPED wake up.
        try {
            run();
        } catch (Exception e) {
            sendOnTaskFailed(e);
        }
        dispatchStopped();
    }

    /**
     * Start the task on a new Thread.
     */
    @Override
    public Thread startOnNewThread(){
        Thread thread = new Thread(this::start);
        // Set before the thread starts, so a pause or stop requested right after this returns is
        // held until dispatchStarted applies it.
        dispatchStarting();
        thread.start();
        return thread;
    }

    /**
     * Resume the task and wait for it to stop.
     */
    public void finish() throws InterruptedException {
        // A paused task would never reach STOPPED, so it is resumed first.
        resumeAndWait();
        synchronized (STATE_LOCK){
            while (state != State.STOPPED){
                STATE_LOCK.wait();
            }
        }
    }

    @Override
    public void pause() {
        synchronized (STATE_LOCK){
            // The request is kept even when the task is not running yet; processRequestedState
            // applies it on the next transition.
            requestedState = State.PAUSED;
            if(state == State.RUNNING){
                dispatchPausing();
            }
        }
    }

    @Override
    public void pauseAndWait() throws InterruptedException {
        synchronized (STATE_LOCK){
            // Returns at once if the task is already paused or stopped. On a NOT_STARTED task it
            // waits until the task starts and pauses.
            if(state != State.STOPPED && state != State.PAUSED){
                // The listener is registered before pause() while this thread holds STATE_LOCK.
                // Its notify cannot run until this thread waits, so the wakeup is not lost.
                addTaskListener(new TaskAdapter(){
                    @Override
                    public void onTaskPaused(ITask task) {
                        synchronized (STATE_LOCK){
                            STATE_LOCK.notify();
                        }
                        removeTaskListener(this);
                    }
                    @Override
                    public void onTaskStopped(ITask task) {
                        synchronized (STATE_LOCK){
                            STATE_LOCK.notify();
                        }
                        removeTaskListener(this);
                    }
                });
                pause();
                // Loops because notifyAll from any transition also wakes this thread.
                while (state != State.PAUSED && state != State.STOPPED){
                    STATE_LOCK.wait();
                }
            }
        }
    }

    @Override
    public void resume() {
        synchronized (STATE_LOCK){
            requestedState = State.RUNNING;
            if(state == State.PAUSED){
                dispatchResuming();
            }
        }
    }

    @Override
    public void resumeAndWait() throws InterruptedException {
        synchronized (STATE_LOCK){
            // A stopped task sends no more events, so a helper added now would never be removed.
            if(state == State.STOPPED)
                return;
            addTaskListener(new TaskAdapter(){
                @Override
                public void onTaskResumed(ITask task) {
                    synchronized (STATE_LOCK){
                        STATE_LOCK.notify();
                    }
                    removeTaskListener(this);
                }
                @Override
                public void onTaskStopped(ITask task) {
                    synchronized (STATE_LOCK){
                        STATE_LOCK.notify();
                    }
                    removeTaskListener(this);
                }
            });
            resume();
            // On a task that has not started, this waits until it is running.
            while (state != State.RUNNING && state != State.STOPPED){
                STATE_LOCK.wait();
            }
        }
    }

    @Override
    public void stop() {
        synchronized (STATE_LOCK) {
            // Recorded even when not started. dispatchStarted later calls stop() again through
            // processRequestedState, and by then the state is RUNNING. run() must check
            // isRunning() or shouldStop() to actually end.
            requestedState = State.STOPPED;
            if (state == State.NOT_STARTED || state == State.STARTING ||
                    state == State.STOPPING || state == State.STOPPED)
                return;
            // Wakes a task thread blocked in pauseThread so it can see the stop request.
            STATE_LOCK.notifyAll();
            dispatchStopping();
        }
    }

    @Override
    public void stopAndWait() throws InterruptedException {
        synchronized (STATE_LOCK){
            if(state != State.STOPPED){
                addTaskListener(new TaskAdapter(){
                    @Override
                    public void onTaskStopped(ITask task) {
                        synchronized (STATE_LOCK){
                            STATE_LOCK.notify();
                        }
                        removeTaskListener(this);
                    }
                });
                stop();
                while (state != State.STOPPED){
                    STATE_LOCK.wait();
                }
            }
        }
    }

    /**
     * Ensure the requested state matches the current {@link #state}
     */
    protected final void processRequestedState(){
        // Called after each dispatch to apply a request made while a transition was in progress.
        // Requests other than RUNNING, PAUSED and STOPPED are ignored.
        synchronized (STATE_LOCK){
            if(state != requestedState){
                switch (requestedState){
                    case NOT_STARTED:
                        break;
                    case STARTING:
                        break;
                    case RUNNING:
                        resume();
                        break;
                    case PAUSING:
                        break;
                    case PAUSED:
                        pause();
                        break;
                    case RESUMING:
                        break;
                    case STOPPING:
                        break;
                    case STOPPED:
                        stop();
                        break;
                }
            }
        }
    }

    /**
     * Dispatch STARTING event.
     * Call on main-thread.
     */
    private void dispatchStarting(){
        synchronized (STATE_LOCK){
            state = State.STARTING;
            STATE_LOCK.notifyAll();
        }
    }

    /**
     * Dispatch STARTED event.
     * Call on task-thread.
     */
    private void dispatchStarted(){
        synchronized (STATE_LOCK){
            startTime = System.currentTimeMillis();
            state = State.RUNNING;
            STATE_LOCK.notifyAll();
        }
        sendOnTaskStarted();
        processRequestedState();
    }

    /**
     * Dispatch PAUSING event.
     * Call on main thread.
     */
    protected void dispatchPausing(){
        synchronized (STATE_LOCK){
            state = State.PAUSING;
            STATE_LOCK.notifyAll();
        }
        sendOnTaskPausing();
    }

    /**
     * Dispatch PAUSED event.
     */
    protected void dispatchPaused(){
        synchronized (STATE_LOCK){
            lastPauseTime = System.currentTimeMillis();
            state = State.PAUSED;
            STATE_LOCK.notifyAll();
        }
        sendOnTaskPaused();
        processRequestedState();
    }

    /**
     * Dispatch RESUMING event.
     */
    protected void dispatchResuming(){
        synchronized (STATE_LOCK){
            state = State.RESUMING;
            STATE_LOCK.notifyAll();
        }
        sendOnTaskResuming();
    }

    /**
     * Dispatch RESUMED event
     */
    protected void dispatchResumed(){
        synchronized (STATE_LOCK){
            // Adds the pause that just ended. For example, paused at 1000 and resumed at 1500 adds
            // 500.
            totalPauseTime += System.currentTimeMillis() - lastPauseTime;
            state = State.RUNNING;
            STATE_LOCK.notifyAll();
        }
        sendOnTaskResumed();
        processRequestedState();
    }

    /**
     * Dispatch STOPPING event.
     * Call on main thread.
     */
    protected void dispatchStopping(){
        synchronized (STATE_LOCK){
            state = State.STOPPING;
            STATE_LOCK.notifyAll();
        }
        sendOnTaskStopping();
    }

    /**
     * Dispatch STOPPED event.
     * Call on task-thread.
     */
    private void dispatchStopped(){
        synchronized (STATE_LOCK){
            endTime = System.currentTimeMillis();
            // Progress is forced to 1 however far run() got, so the remaining-time estimate
            // becomes 0.
            progress = 1;
            state = State.STOPPED;
            STATE_LOCK.notifyAll();
        }
        sendOnTaskStopped();
    }

    /**
     * Add the specified {@link TaskListener} to its {@link #taskListeners} list.
     */
    @Override
    public void addTaskListener(TaskListener taskListener) {
        // A listener already present, compared with equals, is not added twice.
        if (!taskListeners.contains(taskListener))
            taskListeners.add(taskListener);
    }

    /**
     * Remove the specified {@link TaskListener}; returns true when it was removed.
     */
    @Override
    public boolean removeTaskListener(TaskListener taskListener) {
        return taskListeners.remove(taskListener);
    }

    /**
     * Retrieve elapsed time.
     * @return the elapsed time in milliseconds, without the time spent paused.
     */
    @Override
    public final long getElapsedTime() {
        // While paused, the value equals lastPauseTime - startTime - totalPauseTime and stays
        // fixed. Example: started at 0, paused at 10000 after 2000 ms of earlier pauses, gives
        // 8000.
        switch (state){
            case PAUSED:
            case RESUMING:
                //The time since the last pause won't be counted in.
                return System.currentTimeMillis() - startTime -
                        (System.currentTimeMillis() - lastPauseTime)
                        - totalPauseTime; //The complete time that was paused.
            case STOPPED:
                return endTime - startTime -
                        totalPauseTime; //The complete time that was paused.
            case NOT_STARTED:
            case STARTING:
                return 0;
            default:
                return System.currentTimeMillis() - startTime
                        - totalPauseTime; //The complete time that was paused.
        }
    }

    /**
     * Set the progress of this task.
     */
    protected void setProgress(final float progress) {
        // Estimates assume a value from 0 to 1, where 1 means done.
        this.progress = progress;
    }

    /**
     * Retrieve the progress of this task.
     */
    @Override
    public float getProgress() {
        return progress;
    }

    /**
     * Retrieve the current state of this task.
     */
    @Override
    public State getState() {
        synchronized (STATE_LOCK){
            return state;
        }
    }

    @Override
    public long getEstimatedTimeRemaining() {
        if(state == State.STOPPED)
            return 0;
        final float progress = getProgress();
        // Avoids dividing by zero before any progress is reported.
        if(progress == 0)
            return -1; //Unknown
        // Example: 30000 ms elapsed at progress 0.25 gives 30000 / 0.25 * 0.75 = 90000 ms
        // remaining.
        return (long) (((double)getElapsedTime()) / progress * (1 - progress));
    }

    /**
     * Send out a onTaskStarted event.
     */
    private void sendOnTaskStarted(){
        // Iterates a snapshot of the copy-on-write list, so a listener may remove itself during
        // delivery, as the wait helpers do. The removal takes effect from the next event.
        synchronized (LISTENER_LOCK){
            for(TaskListener taskListener: taskListeners){
                taskListener.onTaskStarted(this);
            }
        }
    }

    /**
     * Send out a onTaskPausing event.
    */
    private void sendOnTaskPausing(){
        synchronized (LISTENER_LOCK){
            for(TaskListener taskListener: taskListeners){
                taskListener.onTaskPausing(this);
            }
        }
    }

    /**
     * Send out a onTaskPaused event.
     */
    private void sendOnTaskPaused(){
        synchronized (LISTENER_LOCK){
            for(TaskListener taskListener: taskListeners){
                taskListener.onTaskPaused(this);
            }
        }
    }

    /**
     * Send out a onTaskResuming event.
     */
    private void sendOnTaskResuming(){
        synchronized (LISTENER_LOCK){
            for(TaskListener taskListener: taskListeners){
                taskListener.onTaskResuming(this);
            }
        }
    }

    /**
     * Send out a onTaskResumed event.
     */
    private void sendOnTaskResumed(){
        synchronized (LISTENER_LOCK){
            for(TaskListener taskListener: taskListeners){
                taskListener.onTaskResumed(this);
            }
        }
    }

    /**
     * Send out a onTaskStopping event.
     */
    private void sendOnTaskStopping(){
        synchronized (LISTENER_LOCK){
            for(TaskListener taskListener: taskListeners){
                taskListener.onTaskStopping(this);
            }
        }
    }

    /**
     * Send out a onTaskStopped event.
     */
    private void sendOnTaskStopped(){
        synchronized (LISTENER_LOCK){
            for(TaskListener taskListener: taskListeners){
                taskListener.onTaskStopped(this);
            }
        }
    }

    /**
     * Send out a onTaskFailed event.
     */
    private void sendOnTaskFailed(Exception exception){
        synchronized (LISTENER_LOCK){
            for(TaskListener taskListener: taskListeners){
                taskListener.onTaskFailed(this, exception);
            }
        }
    }

    /**
     * Run function.
     * Called by {@link #start()}.
     */
    protected abstract void run() throws Exception;

    /**
     * Return the identifier for this {@link Task}.
     */
    @Override
    public UUID getId() {
        return id;
    }

    /**
     * List of listeners that will be notified when the state of this {@link Task} changed.
     */
    public List<TaskListener> getTaskListeners() {
        // Returns the live list. Adding to it directly skips the duplicate check in
        // addTaskListener.
        return taskListeners;
    }

    /**
     * Time when this task was started. 0 if not started yet.
     */
    @Override
    public long getStartTime() {
        return startTime;
    }

    /**
     * Time when this task stopped. 0 if not stopped yet.
     */
    @Override
    public long getEndTime() {
        return endTime;
    }
}
