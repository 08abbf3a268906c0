package talrivia;

/**
 * Empty implementations of every callback, so a subclass overrides only the events it needs, as
 * the wait helpers in Task do.
 */
public class TaskAdapter implements TaskListener {


    @Override
    public void onTaskStarted(ITask task) {
        //Can be overridden.
    }

    @Override
    public void onTaskPausing(ITask task) {
        //Can be overridden.
    }

    @Override
    public void onTaskPaused(ITask task) {
        //Can be overridden.
    }

    @Override
    public void onTaskResuming(ITask task) {
        //Can be overridden.
    }

    @Override
    public void onTaskResumed(ITask task) {
        //Can be overridden.
    }

    @Override
    public void onTaskStopping(ITask task) {
        //Can be overridden.
    }

    @Override
    public void onTaskStopped(ITask task) {
        //Can be overridden.
    }

    @Override
    public void onTaskFailed(ITask task, Exception e) {
        //Can be overridden.
    }
}
