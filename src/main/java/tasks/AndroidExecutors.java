/*
 * Supplies the executors Task uses for background and main-thread work; both come from static
 * factory methods, and the class itself cannot be created.
 */
package tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Executors for Android: one that posts to the main thread, and a background pool sized to the
 * device's cores.
 */
final class AndroidExecutors {
  /**
   * Sized from the cores at class load: 8 cores give a core size of 9 and a maximum of 17.
   */
  private static final int CORE_POOL_SIZE = Runtime.getRuntime().availableProcessors() + 1;
  private static final int MAX_POOL_SIZE = Runtime.getRuntime().availableProcessors() * 2 + 1;

  private AndroidExecutors() {
  }

  public static ExecutorService newCachedThreadPool() {
    ThreadPoolExecutor executor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, 1L,
        TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    // Core threads also end after 1 second idle, so an unused pool holds no threads.
    executor.allowCoreThreadTimeOut(true);
    return executor;
  }

  public static Executor mainThreadExecutor() {
    return new Executor() {
      @Override
      public void execute(Runnable command) {
        // Always posts and never runs inline: the command runs later on the main thread, even when
        // execute is called from it.
        new Handler(Looper.getMainLooper()).post(command);
      }
    };
  }
}
