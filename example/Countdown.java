import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import talrivia.Task;
import talrivia.TaskListener;

/**
 * An example task that counts down SECONDS one-second ticks. Lines on standard input steer it:
 * pause, resume, stop, or any other line for its state and times.
 */
public class Countdown extends Task {
  private final int seconds;

  Countdown(int seconds) {
    this.seconds = seconds;
  }

  @Override
  protected void run() {
    for (int tick = 1; tick <= seconds; tick++) {
      tryPause();
      if (shouldStop()) {
        return;
      }
      try {
        Thread.sleep(1000);
      } catch (InterruptedException e) {
        return;
      }
      setProgress(tick / (float) seconds);
    }
  }

  public static void main(String[] args) throws InterruptedException {
    int seconds;
    try {
      seconds = Integer.parseInt(args[0]);
    } catch (RuntimeException e) {
      System.err.println("usage: java -cp target/classes example/Countdown.java SECONDS");
      System.exit(1);
      return;
    }
    Countdown task = new Countdown(seconds);
    task.addTaskListener(new TaskListener() {
      public void onTaskStarted() {
        System.out.println("started");
      }

      public void onTaskPaused() {
        System.out.println("paused");
      }

      public void onTaskResumed() {
        System.out.println("resumed");
      }

      public void onTaskStopped() {
        System.out.println("stopped");
      }

      public void onProgressChanged(float percent) {
        System.out.println("progress " + Math.round(percent * 100) + "%");
      }
    });
    Thread thread = task.startOnNewThread();
    Thread input = new Thread(() -> {
      BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
      try {
        for (String line; (line = in.readLine()) != null; ) {
          if (line.equals("pause")) {
            task.pause();
          } else if (line.equals("resume")) {
            task.resume();
          } else if (line.equals("stop")) {
            // A paused task only sees the stop once it is resumed.
            task.stop();
            task.resume();
          } else {
            System.out.println(task.getState() + " elapsed " + task.getElapsedTime()
                + " ms, remaining " + task.getEstimatedTimeRemaining() + " ms");
          }
        }
      } catch (IOException e) {
        System.err.println(e);
      }
    });
    // Standard input may stay open; the program ends when the task does.
    input.setDaemon(true);
    input.start();
    thread.join();
    System.out.println(task.getState() + " elapsed " + task.getElapsedTime() + " ms");
  }
}
