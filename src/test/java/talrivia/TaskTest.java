/*
 * Tests drive Task the way a caller would, through a subclass whose run loop advances one step
 * only when the test thread releases a semaphore permit, so each test decides exactly how far the
 * task may get. A recording listener keeps the events in order and lets the test thread block
 * until a named event has arrived, which is how the tests keep in step with the task thread.
 * Pausing, stopping and the time figures are checked from outside, while the task is held between
 * permits.
 */
package talrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import talrivia.Task.State;

/** One test for each job of the library, driven as a caller drives it. */
public class TaskTest {
  /**
   * A task stuck in a pause or waiting for a permit that never comes would hang the suite, so the
   * rule fails the test after 20 seconds instead.
   */
  @Rule public final Timeout timeout = Timeout.seconds(20);

  /** The caller's task: {@code total} steps, each one let through by a permit of {@code step}. */
  static class Steps extends Task {
    /**
     * Starts with no permits, so run waits at every step until the test releases one; permits
     * released before start let the task run straight through.
     */
    final Semaphore step = new Semaphore(0);
    final int total;
    /**
     * Volatile because it is written on the task thread and read on the test thread.
     */
    volatile int done;
    volatile State stateInside;
    volatile Thread runner;

    Steps(int total) {
      this.total = total;
    }

    @Override
    protected void run() {
      stateInside = getState();
      runner = Thread.currentThread();
      // Pause and stop are checked before waiting for the permit, so a request made while the task
      // waits takes effect only at the next step.
      while (done < total) {
        tryPause();
        if (shouldStop()) {
          return;
        }
        step.acquireUninterruptibly();
        // The increment comes before the division: with a total of 2 the steps report 0.5 and then
        // 1.0.
        setProgress(++done / (float) total);
      }
    }
  }

  /** The caller's listener: records the events in order. */
  static class Recorder implements TaskListener {
    private final List<String> events = new ArrayList<>();

    synchronized void add(String event) {
      events.add(event);
      notifyAll();
    }

    /**
     * Loops because notifyAll also wakes waiters for other events, and returns at once if the
     * event was already recorded.
     */
    synchronized void await(String event) throws InterruptedException {
      while (!events.contains(event)) {
        wait();
      }
    }

    synchronized List<String> events() {
      // Returns a copy so the caller holds a snapshot while the task thread may still be adding.
      return new ArrayList<>(events);
    }

    public void onTaskStarted() {
      add("started");
    }

    public void onTaskPaused() {
      add("paused");
    }

    public void onTaskResumed() {
      add("resumed");
    }

    public void onTaskStopped() {
      add("stopped");
    }

    public void onProgressChanged(float percent) {
      add("progress " + percent);
    }
  }

  @Test
  public void startRunsOnTheCallingThread() {
    Steps task = new Steps(2);
    Recorder recorder = new Recorder();
    task.addTaskListener(recorder);
    // Both permits are released in advance because start runs the task on this thread and would
    // otherwise never return.
    task.step.release(2);
    assertEquals(State.NOT_STARTED, task.getState());
    task.start();
    assertSame(Thread.currentThread(), task.runner);
    assertEquals(State.RUNNING, task.stateInside);
    assertEquals(State.STOPPED, task.getState());
    assertEquals(Arrays.asList("started", "progress 0.5", "progress 1.0", "stopped"),
        recorder.events());
  }

  @Test
  public void startOnNewThreadReturnsTheThreadToJoin() throws InterruptedException {
    Steps task = new Steps(1);
    task.step.release();
    Thread thread = task.startOnNewThread();
    thread.join();
    assertSame(thread, task.runner);
    assertNotSame(Thread.currentThread(), thread);
    assertEquals(State.STOPPED, task.getState());
    assertEquals(1, task.done);
  }

  @Test
  public void pauseHoldsTheTaskUntilResume() throws InterruptedException {
    Steps task = new Steps(4);
    Recorder recorder = new Recorder();
    task.addTaskListener(recorder);
    Thread thread = task.startOnNewThread();
    task.step.release();
    recorder.await("progress 0.25");
    // The task now waits for its second permit; releasing it lets step two finish, and the pause
    // takes hold at the top of step three with done at 2.
    task.pause();
    task.step.release();
    recorder.await("paused");
    assertEquals(State.PAUSED, task.getState());
    int done = task.done;
    // A third permit is left free, so any work done during the pause would show in done.
    task.step.release();
    synchronized (task.LOCK) {
      task.LOCK.notifyAll(); // A wakeup that resume() did not send leaves the task paused.
    }
    // Gives a wrongly woken task time to take the free permit.
    Thread.sleep(100);
    assertEquals("no work while paused", done, task.done);
    task.resume();
    recorder.await("resumed");
    // Three permits so far: the task cannot finish before a fourth.
    assertEquals(State.RUNNING, task.getState());
    task.step.release();
    thread.join(); // A second pause would hold the task here: one pause() pauses once.
    assertEquals(4, task.done);
    assertEquals(State.STOPPED, task.getState());
  }

  @Test
  public void resumeRightAfterTryPauseSawThePauseIsNotLost() throws InterruptedException {
    Task task = new Task() {
      @Override
      protected void run() {
        while (!shouldStop()) {
          tryPause();
        }
      }
    };
    Recorder recorder = new Recorder();
    task.addTaskListener(recorder);
    Thread thread = task.startOnNewThread();
    recorder.await("started");
    // The test holds LOCK while it pauses and waits until the task thread is BLOCKED entering a
    // monitor, then resumes before releasing LOCK; the test expects the task to see this resume
    // rather than wait for one that has already happened.
    synchronized (task.LOCK) {
      task.pause();
      while (thread.getState() != Thread.State.BLOCKED) {
        Thread.yield();
      }
      task.resume();
    }
    task.stop();
    thread.join();
    assertEquals(State.STOPPED, task.getState());
  }

  @Test
  public void stopEndsTheTaskEarly() throws InterruptedException {
    Steps task = new Steps(3);
    Recorder recorder = new Recorder();
    task.addTaskListener(recorder);
    Thread thread = task.startOnNewThread();
    recorder.await("started");
    // Stop is requested before any permit is released, so the task can take at most the step it is
    // already waiting for.
    task.stop();
    task.step.release(3);
    thread.join();
    assertTrue(task.done < 3);
    assertEquals(State.STOPPED, task.getState());
    List<String> events = recorder.events();
    assertEquals("stopped", events.get(events.size() - 1));
  }

  @Test
  public void listenersAreRegisteredOnceAndRemoved() {
    Steps task = new Steps(1);
    Recorder twice = new Recorder();
    Recorder other = new Recorder();
    task.addTaskListener(twice);
    // The same listener added twice must still get each event only once.
    task.addTaskListener(twice);
    task.addTaskListener(other);
    task.step.release();
    task.start();
    List<String> events = Arrays.asList("started", "progress 1.0", "stopped");
    assertEquals(events, twice.events());
    assertEquals(events, other.events());
    assertTrue(task.removeTaskListener(other));
    assertFalse(task.removeTaskListener(other));
    // A removed listener must not hear the change.
    task.setProgress(0.5f);
    assertEquals(events, other.events());
  }

  @Test
  public void progressSendsEachNewValueOnce() {
    Steps task = new Steps(1);
    Recorder recorder = new Recorder();
    task.addTaskListener(recorder);
    task.setProgress(0.5f);
    task.setProgress(0.5f);
    assertEquals(0.5f, task.getProgress(), 0f);
    task.setProgress(1f);
    assertEquals(Arrays.asList("progress 0.5", "progress 1.0"), recorder.events());
  }

  @Test
  public void elapsedTimeLeavesOutThePause() throws InterruptedException {
    Steps task = new Steps(1);
    Recorder recorder = new Recorder();
    task.addTaskListener(recorder);
    assertEquals(0, task.getElapsedTime());
    long before = System.currentTimeMillis();
    // Pausing before the start means the task pauses at its first step, which the test expects to
    // freeze the elapsed time.
    task.pause();
    Thread thread = task.startOnNewThread();
    recorder.await("paused");
    long paused = task.getElapsedTime();
    long until = System.currentTimeMillis() + 200;
    while (System.currentTimeMillis() < until) {
      assertEquals("stands still while paused", paused, task.getElapsedTime());
    }
    task.resume();
    task.step.release();
    thread.join();
    long elapsed = task.getElapsedTime();
    // The 200 ms spent paused must be left out of the wall-clock time.
    assertTrue("leaves out the pause", elapsed <= System.currentTimeMillis() - before - 200);
    Thread.sleep(20);
    assertEquals("fixed once stopped", elapsed, task.getElapsedTime());
  }

  @Test
  public void timeLeftScalesElapsedByTheWorkLeft() throws InterruptedException {
    Steps task = new Steps(4);
    Recorder recorder = new Recorder();
    task.addTaskListener(recorder);
    Thread thread = task.startOnNewThread();
    recorder.await("started");
    // The test expects -1 while progress is still zero.
    assertEquals("no progress yet", -1, task.getEstimatedTimeRemaining());
    task.step.release();
    recorder.await("progress 0.25");
    Thread.sleep(50);
    long low = task.getElapsedTime();
    long left = task.getEstimatedTimeRemaining();
    long high = task.getElapsedTime();
    // At progress 0.25 the work left is 0.75 of the whole, three times what is done, so the
    // estimate is expected to be three times the elapsed time read just before and just after.
    assertTrue(left + " is not 3 x elapsed", 3 * low <= left && left <= 3 * high);
    task.step.release(3);
    thread.join();
    // Once the task has finished at progress 1.0, the test expects no time to be left.
    assertEquals(0, task.getEstimatedTimeRemaining());
  }
}
