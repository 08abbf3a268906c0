/*
 * Prints one console line for each task lifecycle event it receives, tagged with the task's id, so
 * a task's transitions can be followed in the order its listener calls arrive.
 */
package talrivia;

public class DebugListener implements TaskListener {


    @Override
    public void onTaskStarted(ITask task) {
        // Each message has the form "[Task <id>] <event>()", and the same prefix is used for every
        // event.
        System.out.println("[Task " + task.getId() + "] onTaskStarted()");
    }

    @Override
    public void onTaskPausing(ITask task) {
        System.out.println("[Task " + task.getId() + "] onTaskPausing()");
    }

    @Override
    public void onTaskPaused(ITask task) {
        System.out.println("[Task " + task.getId() + "] onTaskPaused()");
    }

    @Override
    public void onTaskResuming(ITask task) {
        System.out.println("[Task " + task.getId() + "] onTaskResuming()");
    }

    @Override
    public void onTaskResumed(ITask task) {
        System.out.println("[Task " + task.getId() + "] onTaskResumed()");
    }

    @Override
    public void onTaskStopping(ITask task) {
        System.out.println("[Task " + task.getId() + "] onTaskStopping()");
    }

    @Override
    public void onTaskStopped(ITask task) {
        System.out.println("[Task " + task.getId() + "] onTaskStopped()");
    }

    @Override
    public void onTaskFailed(ITask task, Exception e) {
        // Only the event name is printed here; the exception passed in does not appear in the
        // output.
        System.out.println("[Task " + task.getId() + "] onTaskFailed()");
    }
}
