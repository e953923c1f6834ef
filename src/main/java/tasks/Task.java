/*
 * A single-completion promise: a Task ends once, with a result, an error or cancellation, and then
 * runs the continuations queued on it. Work enters through callAsync or continueWithOnExecutor,
 * which each make a TaskCompletionSource, hand the work to an executor and return that source's
 * task at once. The work's return value, exception or CancellationException then completes that
 * task. Every field is guarded by one per-task lock, and completion runs the queued continuations
 * while still holding it. A continuation added after completion runs right away instead, so it
 * runs once whichever of the two comes first.
 */
package tasks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

public class Task {
  /**
   * BACKGROUND_EXECUTOR and MAIN_EXECUTOR are public for callers; within this class only
   * continueWith uses the private depth-limited executor.
   */
  public static final ExecutorService BACKGROUND_EXECUTOR = TaskExecutors.getBackgroundExecutor();
  private static final Executor DEPTH_LIMITED_EXECUTOR = TaskExecutors.getImmediateExecutor();
  public static final Executor MAIN_EXECUTOR = AndroidExecutors.mainThreadExecutor();
  /**
   * Shared, already completed tasks: forResult returns these for null and Boolean results instead
   * of allocating.
   */
  private static Task EMPTY_TASK = new Task(null);
  private static Task TRUE_TASK = new Task(Boolean.TRUE);
  private static Task FALSE_TASK = new Task(Boolean.FALSE);
  private static Task CANCELLED_TASK = new Task(true);
  /**
   * completed turns true once, set by whichever trySet method runs first; that method alone also
   * sets cancelled, error or result.
   */
  private boolean cancelled;
  private boolean completed;
  /**
   * Holds the wrappers queued by continueWithOnExecutor until completion, after which it is null.
   */
  private List continuations;
  private Exception error;
  private boolean errorObserved;
  /**
   * Every accessor synchronizes on it. Monitors are reentrant, so isFaulted calling getError, and
   * each trySet calling runContinuations while holding it, cannot deadlock.
   */
  private final Object lock;
  private Object result;
  private UnobservedErrorNotifier unobservedErrorNotifier;

  public interface UnobservedErrorHandler {
  }

  /**
   * Package-private: TaskCompletionSource makes its incomplete task through this constructor.
   */
  Task() {
    this.lock = new Object();
    this.continuations = new ArrayList();
  }

  public static Task callAsync(final Callable callable, Executor executor) {
    return callAsyncWithToken(callable, executor, null);
  }

  /**
   * A CancellationException from the callable cancels the task. If the executor rejects the work,
   * the task fails with a WrappedException instead of the exception reaching the caller.
   */
  public static Task callAsyncWithToken(final Callable callable, Executor executor, CancellationToken cancellationToken) {
    final TaskCompletionSource tcs = new TaskCompletionSource();
    try {
      executor.execute(new Runnable() {
        @Override
        public void run() {
          try {
            // A null from the callable completes the task with a null result rather than failing
            // it.
            tcs.setResult(callable.call());
          } catch (CancellationException unused) {
            tcs.setCancelled();
          } catch (Exception e) {
            tcs.setError(e);
          }
        }
      });
    } catch (Exception e) {
      tcs.setError(new WrappedException(e));
    }
    return tcs.getTask();
  }

  /**
   * A continuation that throws faults the new task rather than the caller's thread; executor
   * rejection fails it as in callAsyncWithToken.
   */
  private static void runContinuation(final TaskCompletionSource taskCompletionSource, final Continuation continuation, final Task task, Executor executor, final CancellationToken cancellationToken) {
    try {
      executor.execute(new Runnable() {
        @Override
        public void run() {
          try {
            taskCompletionSource.setResult(continuation.then(task));
          } catch (CancellationException unused) {
            taskCompletionSource.setCancelled();
          } catch (Exception e) {
            taskCompletionSource.setError(e);
          }
        }
      });
    } catch (Exception e) {
      taskCompletionSource.setError(new WrappedException(e));
    }
  }

  /**
   * Returns a new task on each call, already faulted with the given exception.
   */
  public static Task forError(Exception exception) {
    TaskCompletionSource tcs = new TaskCompletionSource();
    tcs.setError(exception);
    return tcs.getTask();
  }

  public static Task forResult(Object result) {
    if (result == null) {
      return EMPTY_TASK;
    }
    // Example: forResult(Boolean.FALSE) returns the same FALSE_TASK on every call, while
    // forResult("a") builds a new task each time.
    if (result instanceof Boolean) {
      return ((Boolean) result).booleanValue() ? TRUE_TASK : FALSE_TASK;
    }
    TaskCompletionSource tcs = new TaskCompletionSource();
    tcs.setResult(result);
    return tcs.getTask();
  }

  public static UnobservedErrorHandler getUnobservedErrorHandler() {
    return null;
  }

  /**
   * Runs with the lock held, right after completion. The list is then nulled; no later add can
   * happen because continueWithOnExecutor checks completion under the same lock. A checked
   * exception from one entry becomes a RuntimeException and skips the remaining entries.
   */
  private void runContinuations() {
    synchronized (this.lock) {
      Iterator it = this.continuations.iterator();
      while (it.hasNext()) {
        try {
          ((Continuation) it.next()).then(this);
        } catch (RuntimeException e) {
          throw e;
        } catch (Exception e2) {
          throw new RuntimeException(e2);
        }
      }
      this.continuations = null;
    }
  }

  /**
   * Runs inline until nesting on the current thread exceeds 15.
   */
  public Task continueWith(Continuation continuation) {
    return continueWithOnExecutor(continuation, DEPTH_LIMITED_EXECUTOR, null);
  }

  /**
   * The returned task belongs to the continuation: it completes with what continuation.then
   * returns, not with this task's result.
   */
  public Task continueWithOnExecutor(final Continuation continuation, final Executor executor, final CancellationToken cancellationToken) {
    boolean isCompleted;
    final TaskCompletionSource tcs = new TaskCompletionSource();
    // The completion check and the add share the lock, so a completion cannot slip between them.
    // An already completed task runs the continuation after the lock is released.
    synchronized (this.lock) {
      isCompleted = isCompleted();
      if (!isCompleted) {
        // Under the completing task's lock, the wrapper only passes the continuation to the
        // executor; an executor that runs work inline therefore runs it while that lock is held.
        this.continuations.add(new Continuation() {
          @Override
          public Void then(Task task) {
            Task.runContinuation(tcs, continuation, task, executor, null);
            return null;
          }
        });
      }
    }
    if (isCompleted) {
      runContinuation(tcs, continuation, this, executor, cancellationToken);
    }
    return tcs.getTask();
  }

  /**
   * Reading a non-null error marks it observed; trySetError checks that flag after running
   * continuations.
   */
  public Exception getError() {
    synchronized (this.lock) {
      if (this.error != null) {
        this.errorObserved = true;
      }
      return this.error;
    }
  }

  public Object getResult() {
    synchronized (this.lock) {
      return this.result;
    }
  }

  public boolean isCancelled() {
    synchronized (this.lock) {
      return this.cancelled;
    }
  }

  public boolean isCompleted() {
    synchronized (this.lock) {
      return this.completed;
    }
  }

  public boolean isFaulted() {
    synchronized (this.lock) {
      // Goes through getError, so asking isFaulted also marks the error observed.
      return getError() != null;
    }
  }

  /**
   * Completion is one-shot: the first trySet call wins, and later calls return false and change
   * nothing.
   */
  boolean trySetCancelled() {
    synchronized (this.lock) {
      if (this.completed) {
        return false;
      }
      this.completed = true;
      this.cancelled = true;
      this.lock.notifyAll();
      runContinuations();
      return true;
    }
  }

  boolean trySetError(Exception exception) {
    synchronized (this.lock) {
      if (this.completed) {
        return false;
      }
      this.completed = true;
      this.error = exception;
      // Cleared so that only reads made by continuations during this completion count as observing
      // the error.
      this.errorObserved = false;
      this.lock.notifyAll();
      runContinuations();
      if (!this.errorObserved) {
        getUnobservedErrorHandler();
      }
      return true;
    }
  }

  boolean trySetResult(Object result) {
    synchronized (this.lock) {
      if (this.completed) {
        return false;
      }
      // The outcome is stored before runContinuations, so a continuation reading getResult or
      // getError sees it.
      this.completed = true;
      this.result = result;
      this.lock.notifyAll();
      runContinuations();
      return true;
    }
  }

  /**
   * Builds a task that is already completed with the given result.
   */
  private Task(Object result) {
    // Completes during construction, before any continuation can be queued, so runContinuations
    // only nulls the empty list.
    this.lock = new Object();
    this.continuations = new ArrayList();
    trySetResult(result);
  }

  /**
   * Overload choice decides which constructor runs: new Task(true) picks this one, since an exact
   * primitive match beats boxing, while new Task(Boolean.TRUE) and new Task(null) take the Object
   * constructor. So CANCELLED_TASK is cancelled and TRUE_TASK holds Boolean.TRUE.
   */
  private Task(boolean cancelled) {
    this.lock = new Object();
    this.continuations = new ArrayList();
    if (cancelled) {
      trySetCancelled();
    } else {
      trySetResult(null);
    }
  }
}
