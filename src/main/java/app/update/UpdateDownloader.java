/*
 * Downloads an APK update over HTTP into the app's external downloads directory. Bytes are written
 * to a ".part" file, which is renamed to "app-update.apk" only once it is complete and parses as
 * an APK. startDownload chooses what to do with the current state: reuse a running task, recover a
 * finished partial, wipe a small partial, or resume. It then queues runSingleDownload on a single
 * background thread. That method tries an 8-thread ranged download for fresh starts and otherwise
 * uses one resumable connection with retries. Progress lives in the static currentTask, which only
 * updateTask and reportFailure change, and callers poll it through getSnapshot using the id
 * startDownload returned.
 */
package app.update;

import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.webkit.WebSettings;

import app.config.AppConfig;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * In-app multi-threaded downloader for APK update.
 * Supports Range-based probing, chunked parallel download.
 */
public abstract class UpdateDownloader {
    /**
     * Only one thread, so each queued runSingleDownload starts after the previous one has
     * returned; the parallel path creates its own pool inside that call.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Ids start at the wall-clock milliseconds when the class loads and rise by one per task, so
     * an id from an earlier task never matches a newer currentTask.
     */
    private static final AtomicLong taskIdSequence = new AtomicLong(System.currentTimeMillis());

    /**
     * The only task that can be read or updated. Replacing it orphans any older background
     * download, whose later updateTask and reportFailure calls then return without effect. It is
     * volatile so polling threads see the newest reference.
     */
    private static volatile DownloadTask currentTask;

    /**
     * Copy of the task fields handed to callers. state is a DownloadManager STATUS_* code. reason
     * is 0, DownloadManager.ERROR_UNKNOWN, or 100000 plus an HTTP status code.
     */
    public static final class DownloadSnapshot {
        public final long id;
        public final int state;
        public final int reason;
        public final long downloadedBytes;
        public final long totalBytes;
        public final String url;
        public final String filePath;

        DownloadSnapshot(
                long id,
                int state,
                int reason,
                long downloadedBytes,
                long totalBytes,
                String url,
                String filePath
        ) {
            this.id = id;
            this.state = state;
            this.reason = reason;
            this.downloadedBytes = downloadedBytes;
            this.totalBytes = totalBytes;
            this.url = url;
            this.filePath = filePath;
        }
    }

    /**
     * Mutable record for the current download. The download thread writes it through updateTask
     * and reportFailure, and getSnapshot reads it; totalBytes is -1 while the length is unknown.
     */
    private static final class DownloadTask {
        long id;
        // One of DownloadManager's STATUS_PENDING, STATUS_RUNNING, STATUS_SUCCESSFUL, STATUS_FAILED
        int state;
        int reason;
        long downloadedBytes;
        long totalBytes;
        String url;
        String filePath;
    }

    /**
     * Returns the id to poll, or -1 when the URL is blank or the directory is unavailable. It is
     * synchronized on the class, like updateTask, so task replacement and progress updates do not
     * interleave. When a partial file exists, this call makes a blocking HTTP request on the
     * caller's thread.
     */
    public static synchronized long startDownload(Context appContext, String apkUrl) {
        if (apkUrl == null || apkUrl.trim().isEmpty()) {
            return -1L;
        }

        // Same URL that is still pending or running: hand back its id instead of starting a second
        // writer on the same partial file. A different URL, or a finished or failed task, falls
        // through and replaces currentTask.
        DownloadTask existing = currentTask;
        if (existing != null && apkUrl.equals(existing.url) &&
                (existing.state == DownloadManager.STATUS_PENDING ||
                        existing.state == DownloadManager.STATUS_RUNNING)) {
            Log.i("UpdatePolicy", "in-app downloader reuse running task: taskId=" + existing.id + ", url=" + apkUrl);
            return existing.id;
        }

        File downloadRoot = appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (downloadRoot == null) {
            Log.w("UpdatePolicy", "in-app downloader external files dir is null");
            return -1L;
        }
        // A child path of "" names the same directory as downloadRoot; mkdirs covers the case
        // where it does not exist yet.
        File outDir = new File(downloadRoot, "");
        if (!outDir.exists() && !outDir.mkdirs()) {
            Log.w("UpdatePolicy", "in-app downloader cannot create downloads dir");
            return -1L;
        }
        // Fixed names: every download reuses these two paths, so a download from a new URL
        // overwrites the previous APK.
        File finalApk = new File(outDir, "app-update.apk");
        File partialApk = new File(outDir, "app-update.apk.part");

        // The partial file's length is the resume offset. Zero means a fresh download, which is
        // what lets runSingleDownload try the parallel path.
        long alreadyBytes = partialApk.exists() ? partialApk.length() : 0L;

        if (alreadyBytes > 0L) {
            // Plain GET with no Range. It returns -1 on failure, a non-200/206 status or a missing
            // length, and in that case the partial is kept and resumed as is.
            long remoteTotal = probeContentLength(appContext, apkUrl);
            if (remoteTotal > 0L) {
                if (alreadyBytes >= remoteTotal) {
                    // Partial file is complete or corrupt; if valid, finalize and return a completed task.
                    if (isValidApk(appContext, partialApk)) {
                        if (finalApk.exists()) finalApk.delete();
                        // If the rename fails, the code falls through to the wipe below instead of
                        // returning.
                        if (partialApk.renameTo(finalApk)) {
                            Log.i("UpdatePolicy", "in-app downloader recovered complete part as final apk: size=" + alreadyBytes);
                            // An already-successful task with no background job; pollers see
                            // STATUS_SUCCESSFUL at once.
                            DownloadTask doneTask = new DownloadTask();
                            doneTask.id = taskIdSequence.incrementAndGet();
                            doneTask.state = DownloadManager.STATUS_SUCCESSFUL;
                            doneTask.reason = 0;
                            doneTask.downloadedBytes = alreadyBytes;
                            doneTask.totalBytes = alreadyBytes;
                            doneTask.url = apkUrl;
                            doneTask.filePath = finalApk.getAbsolutePath();
                            currentTask = doneTask;
                            return doneTask.id;
                        }
                    }
                    Log.w("UpdatePolicy", "in-app downloader stale partial detected (size>=total but not a valid apk), wiping: alreadyBytes=" + alreadyBytes + ", expectedTotal=" + remoteTotal);
                    // If deletion fails, alreadyBytes keeps its value and the resume request
                    // starts at or past the remote end; runSingleDownload's 200 and 416 branches
                    // deal with that reply.
                    if (partialApk.delete()) {
                        alreadyBytes = 0L;
                    }
                } else {
                    // A partial below 30% of the total is wiped so the download restarts from zero
                    // and can use the parallel path; otherwise it is resumed.
                    long partialPercent = alreadyBytes * 100L / remoteTotal;
                    if (partialPercent < 30L && partialApk.delete()) {
                        Log.i("UpdatePolicy", "in-app downloader restart from zero for parallel speedup: partialPercent=" + partialPercent + "%");
                        alreadyBytes = 0L;
                    }
                }
            }
        }

        // The task is published as PENDING before the job is queued, so the returned id can be
        // polled immediately; totalBytes stays -1 until a response reveals the length.
        DownloadTask task = new DownloadTask();
        task.id = taskIdSequence.incrementAndGet();
        task.state = DownloadManager.STATUS_PENDING;
        task.reason = 0;
        task.downloadedBytes = alreadyBytes;
        task.totalBytes = -1L;
        task.url = apkUrl;
        task.filePath = finalApk.getAbsolutePath();
        currentTask = task;

        // The lambda captures the application context, which outlives the caller's context for the
        // whole background download.
        executor.execute(() -> runSingleDownload(appContext.getApplicationContext(), task, partialApk, finalApk));
        return task.id;
    }

    public static DownloadSnapshot getSnapshot(long downloadId) {
        DownloadTask task = currentTask;
        // Unknown or superseded ids yield null, so a caller holding an old id sees nothing rather
        // than another task's progress.
        if (task == null || task.id != downloadId) {
            return null;
        }
        return new DownloadSnapshot(
                task.id,
                task.state,
                task.reason,
                task.downloadedBytes,
                task.totalBytes,
                task.url,
                task.filePath
        );
    }

    /**
     * Returns a path only for a SUCCESSFUL snapshot whose file still exists and is non-empty.
     * Unlike getExistingApkPath, it does not re-parse the APK.
     */
    public static String getCompletedApkPath(long downloadId) {
        DownloadSnapshot snapshot = getSnapshot(downloadId);
        if (snapshot == null) return null;
        if (snapshot.state != DownloadManager.STATUS_SUCCESSFUL) return null;
        if (snapshot.filePath == null) return null;
        File done = new File(snapshot.filePath);
        if (!done.exists() || done.length() <= 0L) return null;
        return done.getAbsolutePath();
    }

    /**
     * Returns the absolute path of an already downloaded APK only when it is a COMPLETE, VALID APK.
     * <p>
     * Strict criteria:
     * - file exists and has non-zero size
     * - no leftover {@code .part} file (which indicates an in-progress / aborted download)
     * - file parses as a valid APK via PackageManager.getPackageArchiveInfo
     * <p>
     * If the APK is invalid/incomplete, it is deleted so the caller does not try to install it.
     */
    public static String getExistingApkPath(Context ctx) {
        // Looks only at the fixed file paths, never at currentTask, so it also finds an APK left
        // by an earlier run of the process.
        File root = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (root == null) return null;
        File dir = new File(root, "");
        File main = new File(dir, "app-update.apk");
        // A missing or empty APK returns null without deleting anything.
        if (!main.exists() || main.length() <= 0L) return null;

        File part = new File(dir, "app-update.apk.part");
        if (part.exists() && part.length() > 0L) {
            // In-progress/aborted download; do not trust the main APK.
            return null;
        }

        if (!isValidApk(ctx, main)) {
            Log.w("UpdatePolicy", "existing apk invalid, deleting: path=" + main.getAbsolutePath() + ", size=" + main.length());
            boolean deleted = main.delete();
            if (!deleted) {
                Log.w("UpdatePolicy", "failed to delete invalid apk: " + main.getAbsolutePath());
            }
            return null;
        }
        return main.getAbsolutePath();
    }

    /** Returns true when there's a leftover partial download in the downloads dir. */
    public static boolean hasPartialDownload(Context ctx) {
        File root = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (root == null) return false;
        File dir = new File(root, "");
        File part = new File(dir, "app-update.apk.part");
        // An active download also counts, because its bytes sit in the same .part file.
        return part.exists() && part.length() > 0L;
    }

    /**
     * Validate that the given file is a complete, parseable APK.
     * Returns false on any parse error.
     */
    public static boolean isValidApk(Context ctx, File apk) {
        // Cheap checks first, so missing or empty files never reach PackageManager.
        if (apk == null || !apk.exists() || apk.length() <= 0L) return false;
        try {
            PackageManager pm = ctx.getPackageManager();
            // getPackageArchiveInfo returns null when the archive cannot be parsed; a non-empty
            // package name is required as well. Catching Throwable turns any parse crash into
            // false.
            PackageInfo info = pm.getPackageArchiveInfo(apk.getAbsolutePath(), 0);
            return info != null && info.packageName != null && !info.packageName.isEmpty();
        } catch (Throwable t) {
            Log.w("UpdatePolicy", "isValidApk parse failed: " + t.getClass().getSimpleName() + " " + t.getMessage());
            return false;
        }
    }

    /**
     * Downloads the APK. Fresh downloads try the parallel path first; otherwise a single connection
     * resumes from the partial file, restarting from 0 if the server ignores Range or answers 416.
     */
    private static void runSingleDownload(Context appContext, DownloadTask task, File partialApk, File finalApk) {
        // Also serves as the starting offset: it holds the downloadedBytes that startDownload set.
        // Zero means a fresh start, which tries the parallel path first.
        long lastLoggedBytes = task.downloadedBytes;
        try {
            long alreadyBytes;
            if (lastLoggedBytes <= 0L) {
                if (tryParallelDownload(appContext, task, partialApk, finalApk)) {
                    return;
                }
                // Parallel path skipped or failed; reset any stale partial file.
                if (partialApk.exists() && !partialApk.delete()) {
                    // The single-connection path must start from an empty file. If the stale
                    // partial cannot be removed, the whole task fails.
                    throw new IllegalStateException("cannot_reset_partial_after_parallel_fail");
                }
                // Clears any progress the parallel attempt published, so pollers see the restart.
                updateTask(task, DownloadManager.STATUS_PENDING, 0, 0L, -1L);
                alreadyBytes = 0L;
            } else {
                alreadyBytes = lastLoggedBytes;
            }
            // Starting at 0 makes the first progress log fire on the first buffer read.
            long lastLoggedMs = 0L;
            long totalHint = -1L;
            // Counts transient failures across the whole loop, allowing at most 6 retries. The 416
            // restart below does not consume one.
            int retries = 0;
            while (true) {
                HttpURLConnection conn = null;
                // Bytes written to the partial file so far; a retry resumes from here.
                long committedBytes = alreadyBytes;
                try {
                    // openConnection adds an open-ended Range header only when alreadyBytes is
                    // positive.
                    conn = openConnection(appContext, task.url, alreadyBytes);
                    int code = conn.getResponseCode();
                    // Server ignored Range (returned 200 with full content but had bytes before): restart from 0
                    if (alreadyBytes > 0L && code == HttpURLConnection.HTTP_OK) {
                        committedBytes = 0L;
                        alreadyBytes = 0L;
                        if (partialApk.exists() && !partialApk.delete()) {
                            throw new IllegalStateException("cannot_reset_partial_file");
                        }
                        disconnectQuietly(conn);
                        conn = null;
                        // Second request without Range; its 200 body is written from offset 0.
                        conn = openConnection(appContext, task.url, 0L);
                        code = conn.getResponseCode();
                    }
                    if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                        // 416 is treated as recoverable only when resuming. A 416 on a fresh
                        // request, like any other non-200/206 status, is reported as a failure.
                        if (code == 416 && alreadyBytes > 0L) {
                            Log.w("UpdatePolicy", "in-app downloader got 416, wiping partial and restarting from zero: prevDownloaded=" + alreadyBytes);
                            disconnectQuietly(conn);
                            conn = null;
                            if (partialApk.exists() && !partialApk.delete()) {
                                throw new IllegalStateException("cannot_reset_partial_after_416");
                            }
                            committedBytes = 0L;
                            alreadyBytes = 0L;
                            totalHint = -1L;
                            updateTask(task, DownloadManager.STATUS_PENDING, 0, 0L, -1L);
                            // Restart from zero without counting a retry.
                            continue;
                        }
                        // HTTP failures get reason 100000 plus the status, so 404 becomes 100404;
                        // exceptions instead get DownloadManager.ERROR_UNKNOWN in the outer catch.
                        reportFailure(task, 100000 + code, "http_error_" + code);
                        return;
                    }
                    // A missing length keeps the previously known total.
                    long contentLength = conn.getContentLengthLong();
                    if (contentLength > 0L) {
                        if (code == HttpURLConnection.HTTP_PARTIAL) {
                            // A 206 reports only the remaining bytes. Resuming at 4,000,000 of a
                            // 10,000,000-byte file gives a Content-Length of 6,000,000 and a
                            // totalHint of 10,000,000.
                            contentLength += alreadyBytes;
                        }
                        totalHint = contentLength;
                    }
                    updateTask(task, DownloadManager.STATUS_RUNNING, 0, alreadyBytes, totalHint);

                    long lastReportMs = System.currentTimeMillis();

                    // Try-with-resources closes the stream and file before the completeness check
                    // below; both buffers are 256 KiB.
                    try (InputStream in = new BufferedInputStream(conn.getInputStream(), 262144);
                         RandomAccessFile raf = new RandomAccessFile(partialApk, "rw")) {
                        // Resume writes continue after the existing bytes. A fresh start truncates
                        // the file so stale bytes beyond the new end cannot remain.
                        if (alreadyBytes > 0L) {
                            raf.seek(alreadyBytes);
                        } else {
                            raf.setLength(0L);
                        }
                        long lastReportedBytes = alreadyBytes;
                        long loopWrittenBytes = alreadyBytes;
                        byte[] buf = new byte[262144];
                        int len;
                        while ((len = in.read(buf)) != -1) {
                            raf.write(buf, 0, len);
                            loopWrittenBytes += len;
                            // Updated after every write, so an exception mid-stream resumes
                            // exactly after the last buffer on disk.
                            committedBytes = loopWrittenBytes;
                            long now = System.currentTimeMillis();
                            // Publish progress every 256 KiB or 200 ms.
                            if (loopWrittenBytes - lastReportedBytes >= 262144L || now - lastReportMs >= 200L) {
                                updateTask(task, DownloadManager.STATUS_RUNNING, 0, loopWrittenBytes, totalHint);
                                lastReportedBytes = loopWrittenBytes;
                                lastReportMs = now;
                            }
                            // Logs at most once a second, with speed in KiB/s. For example,
                            // 2,097,152 bytes in 1000 ms gives 2097152*1000/(1024*1000) = 2048.
                            if (now - lastLoggedMs > 1000L) {
                                long deltaBytes = loopWrittenBytes - lastLoggedBytes;
                                long deltaTime = Math.max(now - lastLoggedMs, 1L);
                                long speedKb = (deltaBytes * 1000L) / (1024L * deltaTime);
                                Log.i("UpdatePolicy", "in-app downloader progressing: taskId=" + task.id + ", bytes=" + loopWrittenBytes + "/" + totalHint + ", speed=" + speedKb + "KB/s");
                                lastLoggedBytes = loopWrittenBytes;
                                lastLoggedMs = now;
                            }
                        }
                    }

                    // If the server declared a length and the stream ended short, a
                    // ProtocolException is thrown. That error is retryable, so the catch resumes
                    // from committedBytes.
                    updateTask(task, DownloadManager.STATUS_RUNNING, 0, committedBytes, totalHint);
                    if (totalHint > 0L && committedBytes < totalHint) {
                        throw new ProtocolException("incomplete body: "
                                + committedBytes + "/" + totalHint);
                    }
                    alreadyBytes = committedBytes;
                    break;
                } catch (Exception e) {
                    // Resume from the bytes already written.
                    alreadyBytes = committedBytes;
                    // Rethrows when the error is not I/O-related, when every expected byte was
                    // already written, or after 6 retries. The outer catch then marks the task
                    // failed.
                    if (!isRetryableError(e)
                            || (totalHint > 0L && committedBytes >= totalHint)
                            || retries >= 6) {
                        throw e;
                    }
                    retries++;
                    Log.w("UpdatePolicy", "in-app downloader transient error, retry " + retries + "/6"
                            + ", downloaded=" + committedBytes + "/" + totalHint
                            + ", err=" + e.getClass().getSimpleName());
                    // Linear backoff: 400 ms, 800 ms and so on, up to 2400 ms before the sixth
                    // retry.
                    sleepQuietly(retries * 400L);
                } finally {
                    // Runs on every pass, including the continue and break paths, so no connection
                    // is left open between attempts.
                    disconnectQuietly(conn);
                }
            }

            // The old APK must be gone before the rename. If the rename fails, the bytes are
            // copied and the partial is then removed.
            if (finalApk.exists() && !finalApk.delete()) {
                throw new IllegalStateException("cannot_replace_final_apk");
            }
            if (!partialApk.renameTo(finalApk)) {
                copyFile(partialApk, finalApk);
                if (!partialApk.delete()) {
                    Log.w("UpdatePolicy", "in-app downloader cleanup partial file failed");
                }
            }
            // An unparseable result is deleted and thrown as a failure. The partial is already
            // gone, so the next startDownload begins from zero.
            if (!isValidApk(appContext, finalApk)) {
                boolean deletedFinal = finalApk.delete();
                if (!deletedFinal) {
                    Log.w("UpdatePolicy", "delete invalid finalApk failed: " + finalApk.getAbsolutePath());
                }
                throw new IllegalStateException("invalid_apk_after_download");
            }
            // alreadyBytes equals committedBytes here and is reported as both the downloaded and
            // the total count.
            updateTask(task, DownloadManager.STATUS_SUCCESSFUL, 0, alreadyBytes, alreadyBytes);
            Log.i("UpdatePolicy", "in-app downloader success: taskId=" + task.id + ", apk=" + finalApk.getAbsolutePath());
        } catch (Exception e) {
            Log.w("UpdatePolicy", "in-app downloader failed: " + e.getMessage(), e);
            reportFailure(task, DownloadManager.ERROR_UNKNOWN, e.getClass().getSimpleName());
        }
    }

    /**
     * An exception is retryable when it, or any of its causes, is an IOException
     * (ProtocolException included).
     */
    private static boolean isRetryableError(Exception e) {
        // ProtocolException is itself an IOException. Walking the cause chain also accepts
        // IOExceptions wrapped in other exceptions, while errors such as IllegalStateException are
        // never retried.
        if (e instanceof ProtocolException || e instanceof java.io.IOException) {
            return true;
        }
        for (Throwable t = e.getCause(); t != null; t = t.getCause()) {
            if (t instanceof ProtocolException || t instanceof java.io.IOException) {
                return true;
            }
        }
        return false;
    }

    /**
     * Parallel multi-thread download using HTTP Range.
     * Returns true on success (final apk saved); false if caller should fall back to single-thread.
     * Caller must have already confirmed alreadyBytes == 0; parallel is never used for resume.
     */
    private static boolean tryParallelDownload(Context appContext, DownloadTask task, File partialApk, File finalApk) {
        // Phase 1: Range probe (0-0) to determine size & byte-range support
        long totalBytes;
        // Range support is decided by the probe's status code alone, not by any Accept-Ranges
        // header.
        boolean rangeOk;
        HttpURLConnection probeConn = null;
        ExecutorService pool = null;
        try {
            // With startByte 0, openConnection sets no Range, so the one-byte probe range is added
            // here.
            probeConn = openConnection(appContext, task.url, 0L);
            probeConn.setRequestProperty("Range", "bytes=0-0");
            int probeCode = probeConn.getResponseCode();

            if (probeCode == HttpURLConnection.HTTP_PARTIAL) {
                // The total comes from the part after the slash in Content-Range. Without it, the
                // fallback is Content-Length, which for a one-byte range is 1 and then fails the
                // size check below.
                long probedTotal = parseTotalFromContentRange(probeConn.getHeaderField("Content-Range"));
                totalBytes = probedTotal > 0L ? probedTotal : probeConn.getContentLengthLong();
                rangeOk = true;
            } else if (probeCode == HttpURLConnection.HTTP_OK) {
                // Full body returned for a Range request: the server ignores ranges, whatever
                // Accept-Ranges advertises, so each chunk would get the whole file.
                rangeOk = false;
                totalBytes = probeConn.getContentLengthLong();
            } else {
                Log.i("UpdatePolicy", "parallel downloader skipped: probe http=" + probeCode);
                // Returning false makes runSingleDownload delete any partial and continue with a
                // single connection from zero.
                return false;
            }
            disconnectQuietly(probeConn);
            probeConn = null;

            if (!rangeOk) {
                Log.i("UpdatePolicy", "parallel downloader skipped: range unsupported");
                return false;
            }

            // Anything under 1 MiB would be a single chunk, so the single-connection path is used
            // instead.
            if (totalBytes < 1048576L) {
                Log.i("UpdatePolicy", "parallel downloader skipped: total too small=" + totalBytes);
                return false;
            }

            // Workers write at arbitrary offsets into this file, so it must start empty; writes
            // past the end extend it.
            if (partialApk.exists()) {
                if (!partialApk.delete()) {
                    throw new IllegalStateException("parallel_delete_partial_failed");
                }
            }
            updateTask(task, DownloadManager.STATUS_RUNNING, 0, 0L, totalBytes);

            // Phase 2: split into 1 MiB chunks and submit workers
            ConcurrentLinkedDeque<long[]> queue = new ConcurrentLinkedDeque<>();
            // Ceiling division. For 2,621,440 bytes, (2621440+1048575)/1048576 = 3 chunks:
            // 0-1048575, 1048576-2097151 and 2097152-2621439.
            int chunkCount = (int) ((totalBytes + 1048575L) / 1048576L);
            for (int i = 0; i < chunkCount; i++) {
                long start = i * 1048576L;
                // End offsets are inclusive and the last chunk is clamped to totalBytes - 1.
                long end = Math.min(start + 1048575L, totalBytes - 1L);
                queue.add(new long[]{start, end});
            }

            // Attempt counts are keyed by chunk start offset, so a re-enqueued chunk keeps its
            // count.
            ConcurrentHashMap<Long, Integer> chunkFailures = new ConcurrentHashMap<>();
            // Holds the first fatal error; every worker checks it before taking another chunk and
            // stops once it is set.
            AtomicReference<Exception> firstError = new AtomicReference<>();
            AtomicLong writtenBytes = new AtomicLong(0L);
            // Chunks taken from the queue but not yet finished; a worker only exits once the
            // queue is empty and nothing is in flight, since a failing chunk may be re-enqueued.
            AtomicInteger inFlight = new AtomicInteger(0);

            // Eight workers share the queue. Each takes chunks until it finds the queue empty with
            // nothing in flight.
            int threads = 8;
            pool = Executors.newFixedThreadPool(threads);
            List<Future<?>> futures = new ArrayList<>();

            for (int i = 0; i < threads; i++) {
                int workerIndex = i;
                futures.add(pool.submit(() -> {
                    while (firstError.get() == null) {
                        // Takes from the front while retries are appended at the back. An empty
                        // poll with chunks still in flight waits 80 ms, because one of them may
                        // come back.
                        long[] chunk = queue.pollFirst();
                        if (chunk == null) {
                            if (inFlight.get() == 0) {
                                break;
                            }
                            sleepQuietly(80L);
                            continue;
                        }
                        inFlight.incrementAndGet();
                        try {
                            downloadChunk(appContext, task, partialApk, chunk[0], chunk[1], writtenBytes);
                        } catch (Exception e) {
                            long start = chunk[0];
                            // merge yields 1, 2 and so on per failure, so a retryable chunk gets
                            // at most 8 attempts, with a backoff of 150 ms times the count.
                            int failCount = chunkFailures.merge(start, 1, Integer::sum);
                            if (failCount < 8 && isRetryableError(e)) {
                                // Re-enqueue for retry; the finally block still releases the in-flight slot.
                                queue.addLast(chunk);
                                Log.w("UpdatePolicy", "parallel chunk retry: worker=" + workerIndex
                                        + " range=" + start + "-" + chunk[1]
                                        + " attempt=" + failCount + "/8"
                                        + " err=" + e.getClass().getSimpleName() + " msg=" + e.getMessage());
                                sleepQuietly(failCount * 150L);
                                continue;
                            }
                            // compareAndSet keeps only the first fatal error; later ones are
                            // logged but dropped.
                            firstError.compareAndSet(null, e);
                            Log.w("UpdatePolicy", "parallel chunk fatal: worker=" + workerIndex
                                    + " range=" + start + "-" + chunk[1]
                                    + " failures=" + failCount
                                    + " err=" + e.getClass().getSimpleName());
                            // Ends only this worker; the others stop at their next check of
                            // firstError.
                            return;
                        } finally {
                            inFlight.decrementAndGet();
                        }
                    }
                }));
            }

            // Manager: progress reporting + wait for all workers to finish (or one to fail)
            long lastMgrLogMs = System.currentTimeMillis();
            long lastMgrLogBytes = 0L;
            long parallelStartMs = lastMgrLogMs;
            boolean allDone = false;
            while (true) {
                // Once every worker future is done, the loop still runs the progress block once
                // more before it exits.
                if (!allDone) {
                    boolean allFinished = true;
                    for (Future<?> f : futures) {
                        if (!f.isDone()) { allFinished = false; break; }
                    }
                    allDone = allFinished;
                }

                long now = System.currentTimeMillis();
                long deltaMs = now - lastMgrLogMs;
                if (deltaMs >= 1000L) {
                    long currentBytes = writtenBytes.get();
                    long speedKb = (currentBytes - lastMgrLogBytes) * 1000L / (Math.max(deltaMs, 1L) * 1024L);
                    Log.i("UpdatePolicy", "parallel downloader progressing: taskId=" + task.id
                            + ", bytes=" + currentBytes + "/" + totalBytes
                            + ", speed=" + speedKb + "KB/s, queueLeft=" + queue.size() + ", inflight=" + inFlight.get());
                    // Progress is published only from this manager thread, once per second, from
                    // the shared writtenBytes counter.
                    updateTask(task, DownloadManager.STATUS_RUNNING, 0, currentBytes, totalBytes);
                    lastMgrLogBytes = currentBytes;
                    lastMgrLogMs = now;
                }
                if (allDone) break;
                try {
                    Thread.sleep(150L);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    // The interrupt flag is restored before rethrowing, so the catch below returns
                    // false and the pool is shut down in finally.
                    throw interrupted;
                }
            }

            // futures are guaranteed done once allDone=true, but still collect for thrown exceptions
            for (Future<?> f : futures) {
                // Surfaces anything a worker threw outside its own catch, wrapped in
                // ExecutionException.
                f.get();
            }
            if (firstError.get() != null) {
                // The chunk error goes to the catch below, which returns false. The caller then
                // deletes the partial and re-downloads over a single connection.
                throw firstError.get();
            }
            // Normal shutdown here; on any earlier exit, the finally block uses shutdownNow
            // instead.
            pool.shutdown();

            // Phase 3: assemble & validate final apk
            if (finalApk.exists() && !finalApk.delete()) {
                throw new IllegalStateException("parallel_replace_final_failed");
            }
            if (!partialApk.renameTo(finalApk)) {
                copyFile(partialApk, finalApk);
                if (!partialApk.delete()) {
                    Log.w("UpdatePolicy", "parallel downloader cleanup partial failed");
                }
            }
            // An invalid APK also returns false through the catch, so the whole file is fetched
            // again over a single connection.
            if (!isValidApk(appContext, finalApk)) {
                boolean deletedFinal = finalApk.delete();
                if (!deletedFinal) {
                    Log.w("UpdatePolicy", "parallel delete invalid finalApk failed: " + finalApk.getAbsolutePath());
                }
                throw new IllegalStateException("parallel_invalid_apk_after_download");
            }

            updateTask(task, DownloadManager.STATUS_SUCCESSFUL, 0, totalBytes, totalBytes);
            long elapsedMs = Math.max(System.currentTimeMillis() - parallelStartMs, 1L);
            // Average speed in KiB/s over the whole parallel phase; elapsedMs is at least 1, which
            // avoids division by zero.
            long avgKb = (totalBytes * 1000L) / (1024L * elapsedMs);
            Log.i("UpdatePolicy", "parallel downloader success: taskId=" + task.id + ", total=" + totalBytes
                    + ", elapsedMs=" + elapsedMs + ", avgKB/s=" + avgKb);
            return true;

        } catch (ExecutionException e) {
            Log.w("UpdatePolicy", "parallel downloader failed by worker: " + e.getMessage(), e);
            return false;
        } catch (Exception e) {
            Log.w("UpdatePolicy", "parallel downloader failed: " + e.getMessage(), e);
            return false;
        } finally {
            // Interrupts workers still running after an early exit; a worker sleeping in
            // sleepQuietly wakes with its interrupt flag set.
            if (pool != null && !pool.isShutdown()) {
                pool.shutdownNow();
            }
            disconnectQuietly(probeConn);
        }
    }

    /**
     * Downloads [chunkStart, chunkEnd] into partialApk at the correct offset, adding the written
     * bytes to writtenBytes. On failure those bytes are taken back out, the connection is
     * disconnected and the exception is rethrown so the worker can retry the chunk.
     * Expects server to return 206 Partial Content (200 is accepted too).
     */
    private static void downloadChunk(
            Context appContext,
            DownloadTask task,
            File partialApk,
            long chunkStart,
            long chunkEnd,
            AtomicLong writtenBytes
    ) throws IOException {
        HttpURLConnection conn = null;
        // Ranges are inclusive, so 0-1048575 expects 1048576 bytes.
        long expectedLen = chunkEnd - chunkStart + 1L;
        // Bytes this attempt has written and added to writtenBytes.
        long partialProgress = 0L;
        try {
            // Start byte 0 keeps openConnection from adding a Range header, and this chunk's
            // bounded Range is set right after.
            conn = openConnection(appContext, task.url, 0L);
            conn.setRequestProperty("Range", "bytes=" + chunkStart + "-" + chunkEnd);
            int code = conn.getResponseCode();

            if (code != HttpURLConnection.HTTP_PARTIAL && code != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("chunk_http_" + code);
            }

            // Stall detection: fewer than 96 KiB within 3.5 s fails the attempt with a ProtocolException.
            long intraLoopLastProgress = System.currentTimeMillis();
            try (InputStream in = new BufferedInputStream(conn.getInputStream(), 262144);
                 RandomAccessFile raf = new RandomAccessFile(partialApk, "rw")) {
                raf.seek(chunkStart);
                byte[] buf = new byte[262144];
                long written = 0L;
                int len;
                long progressBytesAtCheckpoint = 0L;
                while ((len = in.read(buf)) != -1) {
                    raf.write(buf, 0, len);
                    partialProgress += len;
                    // The shared counter grows per buffer so the manager can report live progress
                    // across all workers.
                    writtenBytes.addAndGet(len);
                    written += len;

                    long checkpoint = System.currentTimeMillis();
                    if (checkpoint - intraLoopLastProgress >= 3500L) {
                        long growthSinceCheckpoint = written - progressBytesAtCheckpoint;
                        if (growthSinceCheckpoint < 98304L) {
                            throw new ProtocolException("chunk_too_slow bytes=" + growthSinceCheckpoint
                                    + " in " + (checkpoint - intraLoopLastProgress)
                                    + "ms range=" + chunkStart + "-" + chunkEnd);
                        }
                        intraLoopLastProgress = checkpoint;
                        progressBytesAtCheckpoint = written;
                    }
                }
            }

            // A short body fails as a retryable ProtocolException; a longer body is not checked.
            if (partialProgress < expectedLen) {
                throw new ProtocolException("chunk_incomplete got=" + partialProgress + "/" + expectedLen);
            }
        } catch (Exception e) {
            // Take back only the bytes this attempt added.
            if (partialProgress > 0L) {
                writtenBytes.addAndGet(-partialProgress);
            }
            disconnectQuietly(conn);
            throw e;
        } catch (Error e) {
            disconnectQuietly(conn);
            throw e;
        }
    }

    /**
     * Parses "bytes 0-0/12345678" or "bytes 0-0/*" from Content-Range header.
     * Returns total length, or -1 if unparseable.
     */
    private static long parseTotalFromContentRange(String header) {
        // "bytes 0-0/5242880" yields 5242880. A trailing slash, "*" or a non-numeric suffix yields
        // -1.
        if (header == null) return -1L;
        int slash = header.lastIndexOf('/');
        if (slash < 0 || slash == header.length() - 1) return -1L;
        String suffix = header.substring(slash + 1).trim();
        if ("*".equals(suffix)) return -1L;
        try {
            return Long.parseLong(suffix);
        } catch (NumberFormatException e) {
            return -1L;
        }
    }

    /**
     * Only the status and headers are read; the body is dropped when the connection is
     * disconnected. Anything other than 200/206, or any exception, gives -1, and a missing length
     * also gives -1.
     */
    private static long probeContentLength(Context appContext, String apkUrl) {
        HttpURLConnection conn = null;
        try {
            conn = openConnection(appContext, apkUrl, 0L);
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_PARTIAL) {
                return conn.getContentLengthLong();
            }
            return -1L;
        } catch (Exception e) {
            return -1L;
        } finally {
            disconnectQuietly(conn);
        }
    }

    /** HTTP connection with WebView-identical User-Agent + standard browser request headers. */
    private static HttpURLConnection openConnection(Context appContext, String targetUrl, long startByte) throws IOException {
        // 15 s connect and 30 s read timeouts. Asking for identity encoding keeps Content-Length
        // and byte offsets equal to the bytes written to the file.
        HttpURLConnection conn = (HttpURLConnection) new URL(targetUrl).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        conn.setRequestMethod("GET");
        conn.setInstanceFollowRedirects(true);
        conn.setRequestProperty("Accept-Encoding", "identity");
        String userAgent = null;
        try {
            // getDefaultUserAgent can throw; the fallback is the http.agent system property, and
            // the header is omitted when the result is blank.
            userAgent = WebSettings.getDefaultUserAgent(appContext);
        } catch (Exception ignored) {
            userAgent = System.getProperty("http.agent", "");
        }
        if (userAgent != null && !userAgent.trim().isEmpty()) {
            conn.setRequestProperty("User-Agent", userAgent);
        }
        conn.setRequestProperty("Accept", "*/*");
        conn.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.9,en;q=0.8");
        // Referer is the URL's origin, or an empty string when parsing fails.
        conn.setRequestProperty("Referer", originOf(targetUrl));
        AppConfig.addBundleNameHeader(conn, appContext);
        if (startByte > 0L) {
            // Open-ended resume range. Callers that need a bounded range pass 0 here and set Range
            // themselves.
            conn.setRequestProperty("Range", "bytes=" + startByte + "-");
        }
        return conn;
    }

    /** Returns "scheme://host/" from a URL string, or "" on failure. */
    private static String originOf(String targetUrl) {
        try {
            Uri u = Uri.parse(targetUrl);
            // Only the scheme and host are kept, plus a trailing slash; any port, path or query is
            // dropped.
            if (u.getScheme() == null || u.getHost() == null) return "";
            return u.getScheme() + "://" + u.getHost() + "/";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Uses the same class lock as startDownload and ignores any task that is no longer current.
     * Negative byte counts are clamped to 0, but totalBytes is stored as given, so -1 still means
     * unknown.
     */
    private static synchronized void updateTask(DownloadTask task, int state, int reason, long downloadedBytes, long totalBytes) {
        DownloadTask current = currentTask;
        if (current == null || current.id != task.id) {
            return;
        }
        current.state = state;
        current.reason = reason;
        current.downloadedBytes = Math.max(downloadedBytes, 0L);
        current.totalBytes = totalBytes;
    }

    /**
     * Marks the task failed without touching its byte counts, so a snapshot keeps the last
     * reported progress. It takes the same lock as updateTask.
     */
    private static void reportFailure(DownloadTask task, int reason, String errorMessage) {
        synchronized (UpdateDownloader.class) {
            if (currentTask == null || currentTask.id != task.id) {
                return;
            }
            currentTask.state = DownloadManager.STATUS_FAILED;
            currentTask.reason = reason;
            Log.w("UpdatePolicy", "in-app downloader failed detail: taskId=" + task.id + ", reason=" + reason + ", detail=" + errorMessage);
        }
    }

    /**
     * Fallback when rename fails. It truncates dst first and leaves src in place, and callers
     * delete it afterwards.
     */
    private static void copyFile(File src, File dst) throws java.io.IOException {
        try (InputStream in = new FileInputStream(src);
             FileOutputStream out = new FileOutputStream(dst, false)) {
            byte[] buf = new byte[262144];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            out.flush();
        }
    }

    private static void disconnectQuietly(HttpURLConnection conn) {
        if (conn != null) {
            try {
                conn.disconnect();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Returns early when interrupted and restores the interrupt flag instead of clearing it; the
     * caller carries on with its loop.
     */
    private static void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }
}
