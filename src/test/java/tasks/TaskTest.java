/*
 * A Task settles once, with a result, an error or cancellation, and continueWith callbacks run
 * after that and see the outcome. Each callback produces a new task from what it returns or
 * throws, and this lets chains compute step by step. Inline continuations nested too deeply move
 * to another thread, executor rejections become WrappedException, and forResult shares tasks for
 * null and booleans.
 */
package tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TaskTest {
    /**
     * Runs work on the calling thread, so tasks started on it have completed when the call
     * returns.
     */
    private static final Executor INLINE = Runnable::run;

    @Test
    public void callAsyncCompletesWithTheResultTheErrorOrCancellation() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // The background executor uses another thread, so the test waits on a latch that a
        // continuation counts down after completion.
        Task result = Task.callAsync(() -> "value", Task.BACKGROUND_EXECUTOR);
        result.continueWith(task -> { done.countDown(); return null; });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals("value", result.getResult());
        assertFalse(result.isFaulted());

        IOException failure = new IOException("read failed");
        // The thrown exception becomes the error as the same instance, and the task is faulted but
        // not cancelled.
        Task failed = Task.callAsync(() -> { throw failure; }, INLINE);
        assertTrue(failed.isCompleted());
        assertSame(failure, failed.getError());
        assertFalse(failed.isCancelled());

        // A CancellationException cancels the task and leaves no error.
        Task cancelled = Task.callAsync(() -> { throw new CancellationException(); }, INLINE);
        assertTrue(cancelled.isCancelled());
        assertNull(cancelled.getError());
    }

    @Test
    public void continueWithChainsRunOnceTheTaskCompletesAndSeeItsOutcome() {
        TaskCompletionSource source = new TaskCompletionSource();
        // Both continuations wait on the source; setResult(4) runs them in turn, 4+1=5 and then
        // 5*10=50, so the result is ready at once.
        Task chained = source.getTask()
            .continueWith(task -> (Integer) task.getResult() + 1)
            .continueWith(task -> (Integer) task.getResult() * 10);
        assertFalse(chained.isCompleted());

        source.setResult(4);
        assertEquals(50, chained.getResult());
        // A source completes once; a second completion throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> source.setError(new Exception()));

        Exception failure = new Exception("upstream");
        // A continuation also runs on a faulted task and can read its error; one that throws
        // faults its own task with that exception.
        Task seen = Task.forError(failure).continueWith(Task::getError);
        assertSame(failure, seen.getResult());
        Task thrown = Task.forResult(1).continueWith(task -> { throw failure; });
        assertSame(failure, thrown.getError());
    }

    @Test
    public void theSixteenthNestedContinuationRunsOnTheBackgroundPool() throws Exception {
        List<Thread> threads = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch done = new CountDownLatch(1);
        // Each continuation on a completed task starts the next from inside itself, so the stack
        // grows. The first 15 run on the test thread and the 16th runs on another thread, which is
        // why the test waits on the latch.
        nest(threads, done);
        assertTrue(done.await(5, TimeUnit.SECONDS));

        assertEquals(16, threads.size());
        for (int i = 0; i < 15; i++) {
            assertSame(Thread.currentThread(), threads.get(i));
        }
        assertNotSame(Thread.currentThread(), threads.get(15));
    }

    private static void nest(List<Thread> threads, CountDownLatch done) {
        Task.forResult(null).continueWith(task -> {
            threads.add(Thread.currentThread());
            if (threads.size() < 16) {
                nest(threads, done);
            } else {
                done.countDown();
            }
            return null;
        });
    }

    @Test
    public void anExecutorThatRejectsTheWorkFailsTheTaskWithWrappedException() {
        RejectedExecutionException rejection = new RejectedExecutionException("shut down");
        // A rejecting executor fails the task with a WrappedException whose cause is the
        // rejection, for callAsync and continueWithOnExecutor alike.
        Executor rejecting = command -> { throw rejection; };

        Task called = Task.callAsync(() -> "never", rejecting);
        assertTrue(called.getError() instanceof WrappedException);
        assertSame(rejection, called.getError().getCause());

        Task continued = Task.forResult(1).continueWithOnExecutor(task -> "never", rejecting, null);
        assertTrue(continued.getError() instanceof WrappedException);
        assertSame(rejection, continued.getError().getCause());
    }

    @Test
    public void forResultSharesTheTasksForNullAndBooleans() {
        // null, true and false each map to one shared task, while a string gets a new task on
        // every call.
        assertSame(Task.forResult(null), Task.forResult(null));
        assertSame(Task.forResult(true), Task.forResult(Boolean.TRUE));
        assertNotSame(Task.forResult(true), Task.forResult(false));
        assertEquals(false, Task.forResult(false).getResult());

        Task first = Task.forResult("a");
        assertNotSame(first, Task.forResult("a"));
        assertEquals("a", first.getResult());
    }
}
