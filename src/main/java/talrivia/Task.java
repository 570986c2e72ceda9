package talrivia;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A base class for all tasks.
 */
public abstract class Task {
  private final CopyOnWriteArrayList<TaskListener> taskListeners =
      new CopyOnWriteArrayList<>();
  private volatile State state = State.NOT_STARTED;
  private volatile float progress = 0f;
  private volatile long startTime;
  private volatile long lastPauseTime;
  private volatile long totalPauseTime;
  private volatile long endTime;
  private boolean resumed;
  protected final Object LOCK = new Object();
  protected volatile boolean requestPause = false;
  protected volatile boolean requestStop = false;

  /**
   * All possible states of the task.
   */
  public static enum State {
    /** The initial state of a task. */
    NOT_STARTED,
        
    /** The task has been started or resumed and is now running. */
    RUNNING,
        
    /** The user has requested the tasks to pause. */
    PAUSING,
        
    /** The task is now in the paused state. */
    PAUSED,
        
    /** The user has requested the tasks to stop. */
    STOPPING,
        
    /** The task is now in the stopped state. */
    STOPPED
  }
    
  /**
   * Subclasses of Task must implement this method in order to run.
   */
  protected abstract void run();
    
  /**
   * Pauses execution of the calling thread until {@link #resume()} is called.
   */
  protected void pauseThread() {
    // wait() releases LOCK while blocked, so resume() can enter the same monitor and call
    // notify(). Paused listeners run with LOCK held, before the wait begins. A wakeup that
    // resume() did not send waits again.
    synchronized (LOCK) {
      try {
        resumed = false;
        dispatchPaused();
        while (!resumed) {
          LOCK.wait();
        }
        dispatchResumed();
      } catch (InterruptedException e) {
        // On interrupt, dispatchResumed() is skipped and the state stays PAUSED. The interrupt
        // flag is restored so run() can still see it.
        Thread.currentThread().interrupt();
      }
    }
  }

  /**
   * Subclasses should periodically call this method to determine whether or
   * not they should pause.
   */
  protected void tryPause() {
    // The flag is checked under LOCK, so a resume() cannot come between the check and the wait.
    synchronized (LOCK) {
      if (requestPause) {
        pauseThread();
      }
    }
  }
    
  /**
   * Subclasses should periodically query this method to determine whether or not they should
   * stop.
   * @return true if the user has invoked the stop() method, otherwise false.
   */
  protected boolean shouldStop() {
    return requestStop;
  }

  /**
   * Starts the task on the calling thread.
   */
  public void start() {
    dispatchStarted();
    // run() runs on the calling thread. If it throws, dispatchStopped() is never reached and the
    // state stays RUNNING.
    run();
    dispatchStopped();
  }

  /**
   * Creates a new Thread to start the Task on and begins it.
   */
  public Thread startOnNewThread() {
    Thread thread = new Thread(new Runnable() {
        @Override
        public void run() {
          start();
        }
      });
    thread.start();
    // The thread is returned so callers can join() it.
    return thread;
  }
    
  /**
   * Pauses the Task.
   */
  public void pause() {
    requestPause = true;
  }
    
  /**
   * Resumes the Task.
   */
  public void resume() {
    synchronized (LOCK) {
      // The flag is cleared before notify(), under the same lock that pauseThread() waits on.
      requestPause = false;
      resumed = true;
      LOCK.notify();
    }
  }
    
  /**
   * Stops the Task.
   */
  public void stop() {
    // This only sets a flag. run() must poll shouldStop() for it to take effect.
    requestStop = true;
  }
    
  private void dispatchStarted() {
    startTime = System.currentTimeMillis();
    setState(State.RUNNING);
    sendOnTaskStarted();
  }
		
  private void dispatchPaused() {
    // Clearing the flag here means one pause() call pauses only once. After resuming, tryPause()
    // will not block again unless pause() is called again.
    requestPause = false;
    lastPauseTime = System.currentTimeMillis();
    setState(State.PAUSED);
    sendOnTaskPaused();
  }
	
  private void dispatchResumed() {
    totalPauseTime += System.currentTimeMillis() - lastPauseTime;
    setState(State.RUNNING);
    sendOnTaskResumed();
  }
	
  private void dispatchStopped() {
    endTime = System.currentTimeMillis();
    setState(State.STOPPED);
    sendOnTaskStopped();
  }
    
  /**
   * Adds a listener for task events. You may also add task listeners in order
   * to receive progress status updates.
   * @param taskListener The TaskListener to add.
   */
  public void addTaskListener(TaskListener taskListener) {
    synchronized (LOCK) {
      // The check and the add happen under LOCK together, so a listener is never registered twice.
      if (!taskListeners.contains(taskListener)) {
        System.out.println("Adding listener " + taskListener);
        taskListeners.add(taskListener);
      }
    } 
  }
    
  /**
   * Removes a listener for task events if one is registered.
   * @param taskListener The TaskListener to remove.
   * @return true if the listener was successfully removed, otherwise false.
   */
  public boolean removeTaskListener(TaskListener taskListener) {
    synchronized (LOCK) {
      System.out.println("Removing listener " + taskListener);
      return taskListeners.remove(taskListener);
    }
  }
    
  /**
   * Gets the amount of time this task has been running (excluding time paused)
   * in milliseconds.
   * @return the amount of time the task has been running in milliseconds.
   */
  public long getElapsedTime() {
    switch (state) {
      case RUNNING:
        return System.currentTimeMillis() - startTime - totalPauseTime;
            
      case PAUSED:
        // Counting up to the moment of pausing freezes the value while paused. For example,
        // started at 0, paused at 5000, 1000 ms of earlier pauses: 5000 - 0 - 1000 = 4000.
        return lastPauseTime - startTime - totalPauseTime;
                
      case STOPPED:
        return endTime - startTime - totalPauseTime;
            
      default:
        return 0L;
    }
  }
  
  /**
   * Subclasses should periodically update this with the progress of the task.
   * 1f == 100% progress.
   * @return the progress of the task as a percentage of total work to do
   */
  public float getProgress() {
    return progress;
  }
  
  /**
   * Sets the progress of the Task as a percentage of total work to do.
   * Listeners are sent progress events.
   * @param progress The new progress value to set.
   */
  public void setProgress(float progress) {
    // Setting the same value again sends no event. A NaN value never equals itself, so setting NaN
    // always notifies.
    if (this.progress != progress) {
      this.progress = progress;
      sendOnProgressChanged(progress);
    }
  }
    
  /**
   * Gets the current state of the Task.
   * @return the current state of the Task.
   * @see State
   */
  public State getState() {
    return state;
  }

  private void setState(State state) {
    this.state = state;
  }
  
  /**
   * Get total time paused in milliseconds.
   * @return total pause time in milliseconds.
   */
  protected long getTotalPauseTime() {
    return totalPauseTime;
  }
  
  /**
   * Returns the estimated time remaining of this task.
   * This value could be negative if the estimated time remaining is unavailable. This happens
   * if the progress is not set.
   *
   * @return the estimated time remaining of this task.
   */
  public long getEstimatedTimeRemaining() {
    if (state == State.STOPPED) {
      return 0;
    }
    
    // With zero progress the rate is unknown, and dividing by zero is avoided here.
    if (progress == 0) {
      return -1;
    }
    
    // The elapsed time is scaled by the remaining fraction. For example, 30000 ms elapsed at 0.25
    // progress gives 30000 / 0.25 * 0.75 = 90000 ms.
    return (long) ((getElapsedTime() / (double) progress) * (1 - progress));
  }
  
  private void sendOnTaskStopped() {
    synchronized (LOCK) {
      for (TaskListener taskListener : taskListeners) {
        taskListener.onTaskStopped();
      }
    }
  }
    
  private void sendOnTaskStarted() {
    synchronized (LOCK) {
      for (TaskListener taskListener : taskListeners) {
        taskListener.onTaskStarted();
      }
    }
  }
    
  private void sendOnTaskPaused() {
    synchronized (LOCK) {
      for (TaskListener taskListener : taskListeners) {
        taskListener.onTaskPaused();
      }
    }
  }
    
  private void sendOnTaskResumed() {
    synchronized (LOCK) {
      for (TaskListener taskListener : taskListeners) {
        taskListener.onTaskResumed();
      }
    }
  }
    
  protected void sendOnProgressChanged(float percent) {
    synchronized (LOCK) {
      for (int i = 0; i < taskListeners.size(); ++i) {
        taskListeners.get(i).onProgressChanged(percent);
      }
    }
  }
    
}
