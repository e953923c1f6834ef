package tasks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

public class Task2 {
  public static final ExecutorService BACKGROUND_EXECUTOR = TaskExecutors.getBackgroundExecutor();
  private static final Executor DEPTH_LIMITED_EXECUTOR = TaskExecutors.getImmediateExecutor();
  public static final Executor MAIN_EXECUTOR = AndroidExecutors.mainThreadExecutor();
  /**
   * Shared, already completed tasks: forResult returns these for null and Boolean results instead
   * of allocating.
   */
  private static Task2 EMPTY_TASK = new Task2((Object) null);
  private static Task2 TRUE_TASK = new Task2(Boolean.TRUE);
  private static Task2 FALSE_TASK = new Task2(Boolean.FALSE);
  private static Task2 CANCELLED_TASK = new Task2(true);
  private boolean cancelled;
  private boolean completed;
  private List continuations;
  private Exception error;
  private boolean errorObserved;
  private final Object lock;
  private Object result;
  private UnobservedErrorNotifier unobservedErrorNotifier;

  public interface UnobservedErrorHandler {
  }

  Task2() {
    this.lock = new Object();
    this.continuations = new ArrayList();
  }

  public static Task2 callAsync(final Callable callable, Executor executor) {
    return callAsyncWithToken(callable, executor, null);
  }

  /**
   * A CancellationException from the callable cancels the task. If the executor rejects the work,
   * the task fails with a WrappedException instead of the exception reaching the caller.
   */
  public static Task2 callAsyncWithToken(final Callable callable, Executor executor, CancellationToken cancellationToken) {
    final TaskCompletionSource tcs = new TaskCompletionSource();
    try {
      executor.execute(new Runnable() {
        @Override
        public void run() {
          try {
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
  private static void runContinuation(final TaskCompletionSource taskCompletionSource, final Continuation continuation, final Task2 task, Executor executor, final CancellationToken cancellationToken) {
    try {
      executor.execute(new Runnable() {
        @Override
        public void run() {
          try {
            Object then = continuation.then(task);
            taskCompletionSource.setResult(then);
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

  public static Task2 forError(Exception exception) {
    TaskCompletionSource create = new TaskCompletionSource();
    create.setError(exception);
    return create.getTask();
  }

  public static Task2 forResult(Object result) {
    if (result == null) {
      return EMPTY_TASK;
    }
    if (result instanceof Boolean) {
      return ((Boolean) result).booleanValue() ? TRUE_TASK : FALSE_TASK;
    }
    TaskCompletionSource create = new TaskCompletionSource();
    create.setResult(result);
    return create.getTask();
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
  public Task2 continueWith(Continuation continuation) {
    return continueWithOnExecutor(continuation, DEPTH_LIMITED_EXECUTOR, null);
  }

  public Task2 continueWithOnExecutor(final Continuation continuation, final Executor executor, final CancellationToken cancellationToken) {
    boolean isCompleted;
    final TaskCompletionSource tcs = new TaskCompletionSource();
    // The completion check and the add share the lock, so a completion cannot slip between them.
    // An already completed task runs the continuation after the lock is released.
    synchronized (this.lock) {
      isCompleted = isCompleted();
      if (!isCompleted) {
        this.continuations.add(new Continuation() {
          @Override
          public Void then(Task2 task) {
            Task2.runContinuation(tcs, continuation, task, executor, null);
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
    Exception exc;
    synchronized (this.lock) {
      if (this.error != null) {
        this.errorObserved = true;
      }
      exc = this.error;
    }
    return exc;
  }

  public Object getResult() {
    Object obj;
    synchronized (this.lock) {
      obj = this.result;
    }
    return obj;
  }

  public boolean isCancelled() {
    boolean z;
    synchronized (this.lock) {
      z = this.cancelled;
    }
    return z;
  }

  public boolean isCompleted() {
    boolean z;
    synchronized (this.lock) {
      z = this.completed;
    }
    return z;
  }

  public boolean isFaulted() {
    boolean z;
    synchronized (this.lock) {
      z = getError() != null;
    }
    return z;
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
  private Task2(Object obj) {
    this.lock = new Object();
    this.continuations = new ArrayList();
    trySetResult(obj);
  }

  private Task2(boolean z) {
    this.lock = new Object();
    this.continuations = new ArrayList();
    if (z) {
      trySetCancelled();
    } else {
      trySetResult(null);
    }
  }
}
