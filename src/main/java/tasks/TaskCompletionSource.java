/*
 * Creates one incomplete Task and completes it through whichever setter is called first; any later
 * setter throws IllegalStateException.
 */
package tasks;

/**
 * The producer's side of a Task: completes it once, with a result, an error or cancellation.
 */
public class TaskCompletionSource {
  private final Task task = new Task();

  public Task getTask() {
    return task;
  }

  /**
   * A null result is allowed and completes the task with null.
   */
  public void setResult(Object result) {
    if (!task.trySetResult(result)) {
      throw new IllegalStateException("Cannot set the result of a completed task.");
    }
  }

  public void setError(Exception error) {
    if (!task.trySetError(error)) {
      throw new IllegalStateException("Cannot set the error on a completed task.");
    }
  }

  public void setCancelled() {
    if (!task.trySetCancelled()) {
      throw new IllegalStateException("Cannot cancel a completed task.");
    }
  }
}
