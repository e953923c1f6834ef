/*
 * Holds process-wide executors in an eagerly built singleton: a cached thread pool for background
 * work, a single-thread scheduler, and an executor that runs tasks inline on the calling thread.
 * When inline calls nest too deeply on one thread, the inline executor hands tasks to the
 * background pool, which caps stack growth from tasks that schedule more tasks.
 */
package tasks;

import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

final class TaskExecutors {
  private static final TaskExecutors instance = new TaskExecutors();
  private final ExecutorService backgroundExecutor;
  private final ScheduledExecutorService scheduledExecutor;
  private final Executor depthLimitedExecutor;

  private TaskExecutors() {
    // Picks AndroidExecutors.newCachedThreadPool() when isAndroid() is true, otherwise the
    // standard cached pool.
    this.backgroundExecutor = !isAndroid() ? Executors.newCachedThreadPool() : AndroidExecutors.newCachedThreadPool();
    this.scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
    this.depthLimitedExecutor = new DepthLimitedExecutor();
  }

  public static ExecutorService getBackgroundExecutor() {
    return instance.backgroundExecutor;
  }

  static Executor getImmediateExecutor() {
    return instance.depthLimitedExecutor;
  }

  /**
   * A missing java.runtime.name property counts as not Android; the match ignores case.
   */
  private static boolean isAndroid() {
    String runtimeName = System.getProperty("java.runtime.name");
    if (runtimeName == null) {
      return false;
    }
    return runtimeName.toLowerCase(Locale.US).contains("android");
  }

  private static class DepthLimitedExecutor implements Executor {
    /**
     * Per-thread count of execute calls currently active on this thread's stack; a thread without
     * an entry counts as 0.
     */
    private ThreadLocal depth;

    private DepthLimitedExecutor() {
      this.depth = new ThreadLocal();
    }

    /**
     * Removes the entry when the count returns to 0, so idle threads hold no ThreadLocal value.
     */
    private int decrementDepth() {
      Integer depth = (Integer) this.depth.get();
      if (depth == null) {
        depth = Integer.valueOf(0);
      }
      int count = depth.intValue() - 1;
      if (count == 0) {
        this.depth.remove();
      } else {
        this.depth.set(Integer.valueOf(count));
      }
      return count;
    }

    private int incrementDepth() {
      Integer depth = (Integer) this.depth.get();
      if (depth == null) {
        depth = Integer.valueOf(0);
      }
      int count = depth.intValue() + 1;
      this.depth.set(Integer.valueOf(count));
      return count;
    }

    // Runs inline while the per-thread nesting depth is at most 15, otherwise hands off to the background pool.
    @Override
    public void execute(Runnable command) {
      // Example: on one thread, the sixteenth nested call gets depth 16 and is sent to the
      // background pool. The finally block decrements in both branches, so the count unwinds back
      // to 0.
      int depth = incrementDepth();
      try {
        if (depth <= 15) {
          command.run();
        } else {
          TaskExecutors.getBackgroundExecutor().execute(command);
        }
      } finally {
        decrementDepth();
      }
    }
  }
}
