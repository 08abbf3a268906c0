import talrivia.DebugListener;
import talrivia.Task;

/**
 * Works through ten items on its own thread, pauses, prints its progress and the time left, then
 * finishes.
 */
public class Example extends Task {

    @Override
    protected void run() throws Exception {
        int items = 10;
        for (int i = 1; i <= items && isRunning(); i++) {
            Thread.sleep(50); // one item of work
            setProgress(i / (float) items);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        Example task = new Example();
        task.addTaskListener(new DebugListener());
        Thread thread = task.startOnNewThread();
        Thread.sleep(200); // let a few items get done
        task.pauseAndWait();
        System.out.println("Progress: " + task.getProgress());
        System.out.println("Estimated time remaining: " + task.getEstimatedTimeRemaining() + " ms");
        task.finish();
        thread.join(); // lets the last callback print first
        System.out.println("Elapsed time: " + task.getElapsedTime() + " ms");
    }
}
