package tasks;

/**
 * Work that runs once a Task2 has completed; what it returns completes the next task.
 */
public interface Continuation {
  Object then(Task2 task) throws Exception;
}
