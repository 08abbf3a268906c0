/*
 * Tests for the lifecycle of Task: starting on the caller or a new thread, pausing, resuming,
 * stopping and finishing, with listener callbacks, elapsed time and the time estimate. Counter is
 * the task under test; it moves only at isRunning() checkpoints, so each pause or stop request
 * lands between two of its steps. Recorder keeps the order of callbacks, and the helpers spin on
 * the count or block on a latch so that assertions run only once the runner thread has reached a
 * known point. Every test that starts a new thread stops or finishes the task and joins that
 * thread.
 */
package talrivia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Each test fails after ten seconds, so a paused or waiting thread that is never woken fails the
 * test instead of hanging the build.
 */
@Timeout(10)
class TaskTest {

    /**
     * Counts steps at isRunning() checkpoints until stopped or at the limit, setting the progress,
     * and asks itself to pause once after step pauseAt.
     */
    static class Counter extends Task {
        final long limit;
        final long pauseAt;
        /**
         * Volatile because the runner thread writes it while the test thread spins on it and reads
         * it.
         */
        volatile long count;
        /**
         * Recorded so a test can check which thread ran the task.
         */
        volatile Thread runner;

        Counter(long limit, long pauseAt) {
            this.limit = limit;
            this.pauseAt = pauseAt;
        }

        @Override
        protected void run() {
            runner = Thread.currentThread();
            // The loop ends on its own at the limit or when isRunning() returns false; a requested
            // pause takes effect at the next isRunning() call.
            while (isRunning() && count < limit) {
                count++;
                // With limit 4, the first step sets progress to 1 / 4 = 0.25, which the estimate
                // test relies on.
                setProgress(count / (float) limit);
                // count is at least 1 here, so pauseAt 0 never matches and such counters never
                // pause themselves.
                if (count == pauseAt)
                    pause();
            }
        }
    }

    /**
     * With a limit of Long.MAX_VALUE the count never reaches it, so only a stop ends the run.
     */
    static Counter endless() {
        return new Counter(Long.MAX_VALUE, 0);
    }

    /**
     * Records the name of every callback.
     */
    static class Recorder implements TaskListener {
        /**
         * A copy-on-write list because callbacks are added from the runner thread while the test
         * thread reads the list.
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        volatile Exception failure;

        public void onTaskStarted(ITask task) { events.add("started"); }
        public void onTaskPausing(ITask task) { events.add("pausing"); }
        public void onTaskPaused(ITask task) { events.add("paused"); }
        public void onTaskResuming(ITask task) { events.add("resuming"); }
        public void onTaskResumed(ITask task) { events.add("resumed"); }
        public void onTaskStopping(ITask task) { events.add("stopping"); }
        public void onTaskStopped(ITask task) { events.add("stopped"); }
        public void onTaskFailed(ITask task, Exception e) { events.add("failed"); failure = e; }
    }

    static Recorder listen(Task task) {
        Recorder recorder = new Recorder();
        task.addTaskListener(recorder);
        return recorder;
    }

    /** Spins until the task has counted past the given step. */
    static void awaitCountAbove(Counter task, long step) {
        // Strictly above: a step of 0 waits for at least one counted step, proving the run loop
        // has begun.
        while (task.count <= step)
            Thread.onSpinWait();
    }

    /** Starts the task on a new thread and waits until it has paused itself. */
    static Thread startAndAwaitPause(Counter task) throws InterruptedException {
        CountDownLatch paused = new CountDownLatch(1);
        // The listener is added before the start so the paused callback cannot be missed.
        task.addTaskListener(new TaskAdapter() {
            @Override
            public void onTaskPaused(ITask t) {
                paused.countDown();
            }
        });
        Thread thread = task.startOnNewThread();
        paused.await();
        return thread;
    }

    @Test
    void startRunsOnCallerThreadOnce() {
        Counter task = new Counter(10, 0);
        Recorder recorder = listen(task);
        task.start();
        // start() runs run() on the calling thread rather than on a new one.
        assertSame(Thread.currentThread(), task.runner);
        assertEquals(10, task.count);
        assertEquals(List.of("started", "stopped"), recorder.events);
        assertEquals(Task.State.STOPPED, task.getState());
        assertEquals(1f, task.getProgress());
        assertTrue(task.getStartTime() > 0 && task.getEndTime() >= task.getStartTime());
        // A task runs only once; a second start throws even after a normal stop.
        RuntimeException e = assertThrows(RuntimeException.class, task::start);
        assertTrue(e.getMessage().startsWith("Cannot start a task that was already started!"));
    }

    @Test
    void startOnNewThreadHoldsPauseAskedBeforeItRuns() throws InterruptedException {
        Counter task = endless();
        Thread thread;
        // Holding the lock keeps the new thread from starting the task.
        synchronized (task.STATE_LOCK) {
            thread = task.startOnNewThread();
            assertTrue(thread.isAlive());
            // While the lock is held the new thread is alive but has not moved the task past
            // STARTING, and no time has elapsed.
            assertEquals(Task.State.STARTING, task.getState());
            assertEquals(0, task.getElapsedTime());
            task.pause();
        }
        task.pauseAndWait();
        assertEquals(Task.State.PAUSED, task.getState());
        // No step was counted, so the pause asked before the run began held the task at its first
        // checkpoint.
        assertEquals(0, task.count);
        task.stop();
        thread.join();
    }

    @Test
    void pauseHaltsAtNextCheckpoint() throws InterruptedException {
        Counter task = endless();
        Recorder recorder = listen(task);
        Thread thread = task.startOnNewThread();
        awaitCountAbove(task, 0);
        task.pauseAndWait();
        assertEquals(Task.State.PAUSED, task.getState());
        // WAITING shows the paused runner is blocked, not spinning.
        assertEquals(Thread.State.WAITING, thread.getState());
        assertEquals(List.of("started", "pausing", "paused"), recorder.events);
        task.pauseAndWait(); // already paused: returns at once
        task.stop();
        thread.join();
    }

    @Test
    void resumeGoesOnFromThePause() throws InterruptedException {
        Counter task = endless();
        Recorder recorder = listen(task);
        Thread thread = task.startOnNewThread();
        task.pauseAndWait();
        // The count at the pause; counting past it after the resume proves the steps go on.
        long halted = task.count;
        task.resumeAndWait();
        assertEquals(Task.State.RUNNING, task.getState());
        assertEquals(List.of("started", "pausing", "paused", "resuming", "resumed"), recorder.events);
        awaitCountAbove(task, halted);
        task.stop();
        thread.join();
    }

    @Test
    void stopEndsRunningTaskAndIsHeldBeforeTheStart() throws InterruptedException {
        Counter task = endless();
        Recorder recorder = listen(task);
        Thread thread = task.startOnNewThread();
        awaitCountAbove(task, 0);
        task.stopAndWait();
        thread.join();
        // The stop request stays visible through shouldStop() after the run has ended.
        assertTrue(task.shouldStop());
        assertFalse(task.isRunning());
        assertEquals(Task.State.STOPPED, task.getState());
        assertEquals(List.of("started", "stopping", "stopped"), recorder.events);

        Counter notStarted = endless();
        // A stop before the start leaves the state NOT_STARTED but is kept, so the later start
        // counts no steps and ends STOPPED.
        notStarted.stop();
        assertEquals(Task.State.NOT_STARTED, notStarted.getState());
        notStarted.start();
        assertEquals(0, notStarted.count);
        assertEquals(Task.State.STOPPED, notStarted.getState());
    }

    @Test
    void stopRightAfterStartOnNewThreadIsHeld() throws InterruptedException {
        Counter task = endless();
        Recorder recorder = listen(task);
        Thread thread = task.startOnNewThread();
        // Even a stop issued before the new thread has run gives the full started, stopping,
        // stopped sequence.
        task.stopAndWait();
        thread.join();
        assertEquals(Task.State.STOPPED, task.getState());
        assertEquals(List.of("started", "stopping", "stopped"), recorder.events);
    }

    @Test
    void stopAndWaitStopsPausedTask() throws InterruptedException {
        Counter task = endless();
        Thread thread = task.startOnNewThread();
        task.pauseAndWait();
        long halted = task.count;
        task.stopAndWait();
        thread.join();
        assertEquals(Task.State.STOPPED, task.getState());
        // Stopping a paused task runs no further steps.
        assertEquals(halted, task.count);
    }

    @Test
    void finishResumesAndWaitsForTheEnd() throws InterruptedException {
        Counter task = new Counter(20, 5);
        Thread thread = startAndAwaitPause(task);
        // finish() resumes the self-paused counter and returns only after the run ends, so the
        // count has reached the limit of 20 before the join.
        task.finish();
        assertEquals(20, task.count);
        assertEquals(Task.State.STOPPED, task.getState());
        thread.join();
    }

    @Test
    void listenersAreKeptOnceAndRemovedOnesHearNothing() {
        Counter task = new Counter(1, 0);
        Recorder kept = new Recorder();
        Recorder removed = new Recorder();
        task.addTaskListener(kept);
        // A second add of the same listener is ignored; the list holds it once.
        task.addTaskListener(kept);
        task.addTaskListener(removed);
        assertTrue(task.removeTaskListener(removed));
        assertEquals(List.of(kept), task.getTaskListeners());
        task.start();
        assertEquals(List.of("started", "stopped"), kept.events);
        assertTrue(removed.events.isEmpty());
    }

    @Test
    void debugListenerPrintsEachCallback() {
        Counter task = new Counter(1, 0);
        task.addTaskListener(new DebugListener());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        // An autoflushing stream captures the printed lines; the finally block puts System.out
        // back even if start() throws.
        System.setOut(new PrintStream(out, true));
        try {
            task.start();
        } finally {
            System.setOut(console);
        }
        // Each line names the task by its id.
        String prefix = "[Task " + task.getId() + "] ";
        assertEquals(List.of(prefix + "onTaskStarted()", prefix + "onTaskStopped()"),
                out.toString().lines().toList());
    }

    @Test
    void failureGoesToListenersAndTheTaskStops() {
        Exception thrown = new Exception("broken");
        Task task = new Task() {
            @Override
            protected void run() throws Exception {
                // A checked exception from run() does not leave start(); it is passed to listeners
                // between started and stopped.
                throw thrown;
            }
        };
        Recorder recorder = listen(task);
        task.start();
        assertSame(thrown, recorder.failure);
        assertEquals(List.of("started", "failed", "stopped"), recorder.events);
        assertEquals(Task.State.STOPPED, task.getState());
    }

    @Test
    void elapsedTimeLeavesOutPausesAndIsFixedAfterTheStop() throws InterruptedException {
        Counter task = endless();
        assertEquals(0, task.getElapsedTime());
        Thread thread = task.startOnNewThread();
        task.pauseAndWait();
        long held = task.getElapsedTime();
        // The task sits paused for 200 ms, so the elapsed time stays fixed while paused and ends
        // at least 150 ms below the wall-clock span, leaving 50 ms of slack.
        Thread.sleep(200); // lets the pause take time
        assertEquals(held, task.getElapsedTime());
        task.stopAndWait();
        thread.join();
        long elapsed = task.getElapsedTime();
        assertTrue(elapsed <= task.getEndTime() - task.getStartTime() - 150);
        // After the stop the elapsed time no longer grows.
        assertEquals(elapsed, task.getElapsedTime());

        // A pause ended by an interrupt is resumed and left out too.
        Task interrupted = new Task() {
            @Override
            protected void run() {
                // The loop ends on the interrupt flag or when isRunning() returns false; the test
                // requires only that the interrupted pause is reported as resumed and its time
                // left out.
                while (isRunning() && !Thread.currentThread().isInterrupted())
                    Thread.onSpinWait();
            }
        };
        Recorder recorder = listen(interrupted);
        thread = interrupted.startOnNewThread();
        interrupted.pauseAndWait();
        Thread.sleep(200);
        thread.interrupt();
        thread.join();
        assertTrue(recorder.events.contains("resumed"));
        assertTrue(interrupted.getElapsedTime() <= interrupted.getEndTime() - interrupted.getStartTime() - 150);
    }

    @Test
    void estimateIsUnknownThenProportionalThenZero() throws InterruptedException {
        Counter task = new Counter(4, 1);
        // Before the start there is no progress, so the estimate is unknown.
        assertEquals(-1, task.getEstimatedTimeRemaining());
        Thread thread = startAndAwaitPause(task);
        assertEquals(0.25f, task.getProgress());
        // The estimate is elapsed / progress * (1 - progress): 8 ms at 0.25 gives 32 ms in all and
        // 24 ms left, truncated to a long.
        assertEquals((long) (task.getElapsedTime() / 0.25 * 0.75), task.getEstimatedTimeRemaining());
        task.finish();
        thread.join();
        // At full progress nothing is left.
        assertEquals(0, task.getEstimatedTimeRemaining());
    }

    @Test
    void eachTaskHasItsOwnIdAndState() {
        Counter first = new Counter(1, 0);
        Counter second = new Counter(1, 0);
        // Each instance gets its own id and starts as NOT_STARTED.
        assertNotEquals(first.getId(), second.getId());
        assertEquals(Task.State.NOT_STARTED, first.getState());
    }
}
