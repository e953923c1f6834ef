package tasks;

/**
 * The producer's side of a Task2: completes it once, with a result, an error or cancellation.
 */
public class TaskCompletionSource {
  private final Task2 task = new Task2();

  public Task2 getTask() {
    return task;
  }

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
