package talrivia;

/**
 * An interface for receiving task event notifications.
 */
public interface TaskListener {
  /** Called when the Task is started. */
  public void onTaskStarted();
  /** Called when the Task is paused. */
  public void onTaskPaused();
  /** Called when the Task is resumed (moved out of the paused state). */
  public void onTaskResumed();
  /** Called when the Task is stopped. */
  public void onTaskStopped();
  /**
   * Called when the Task's progress changes.
   * @param percent The new progress value.
   */
  public void onProgressChanged(float percent);
}
