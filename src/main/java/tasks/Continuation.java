/*
 * The callback type Task.continueWith takes; an exception it throws faults the next task.
 */
package tasks;

/**
 * Work that runs once a Task has completed; what it returns completes the next task.
 */
public interface Continuation {
  Object then(Task task) throws Exception;
}
