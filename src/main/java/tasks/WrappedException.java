/*
 * An unchecked wrapper that keeps the executor's exception as its cause.
 */
package tasks;

/**
 * Fails a task with an exception that an executor threw when it refused the task's work.
 */
public class WrappedException extends RuntimeException {
  public WrappedException(Throwable cause) {
    super(cause);
  }
}
