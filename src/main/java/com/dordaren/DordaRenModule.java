/*
 * Exposes DordaRen's stored state to the JS side and installs new bundles on a background thread.
 * Every read and write goes through the same key-value store that DordaRen.getJSBundleFile uses,
 * so a value saved here is what the next start sees. updateBundle stores the new ids and the
 * pending state only after the download, the hash check and the unpacking have all succeeded; on
 * any failure it rejects the promise and leaves the stored ids unchanged. notifyAppReady confirms
 * the running bundle. reload and reloadProcess restart onto whatever getJSBundleFile picks.
 */
package com.dordaren;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Process;

import com.facebook.react.ReactHost;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The DordaRen hot-update module: the JS side reads its bundle and channel, installs a downloaded
 * bundle (a zip holding index.android.bundle and manifest.json), confirms it once it runs, and
 * reloads. DordaRen holds which bundle runs.
 */
public class DordaRenModule extends NativeDordaRenSpec {
    /**
     * Reported as CHANNEL until an update stores a channel, and again after resetChannel clears
     * it.
     */
    static final String DEFAULT_CHANNEL = "production";
    private static final String KEY_CHANNEL = "channel";
    private static final String KEY_COHORT = "cohort";

    /**
     * Built once per module over the shared preference file, so it holds the same entries that
     * DordaRen.getJSBundleFile reads and writes.
     */
    private final KeyValueStore store;

    public DordaRenModule(ReactApplicationContext reactContext) {
        super(reactContext);
        store = DordaRen.store(reactContext);
    }

    @Override
    protected Map<String, Object> getTypedExportedConstants() {
        Context context = getReactApplicationContext();
        Map<String, Object> constants = new HashMap<>();
        String channel = store.load(KEY_CHANNEL);
        constants.put("CHANNEL", channel != null ? channel : DEFAULT_CHANNEL);
        constants.put("DEFAULT_CHANNEL", DEFAULT_CHANNEL);
        constants.put("MIN_BUNDLE_ID", DordaRen.MIN_BUNDLE_ID);
        try {
            // The versionName of this package. If the lookup fails, APP_VERSION is still present
            // in the map, with a null value.
            constants.put("APP_VERSION", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            constants.put("APP_VERSION", null);
        }
        return constants;
    }

    /** The module sends no events, so there are no listeners to keep. */
    @Override
    public void addListener(String eventName) {
    }

    @Override
    public void removeListeners(double count) {
    }

    @Override
    public String getBundleId() {
        String bundleId = store.load(DordaRen.KEY_BUNDLE_ID);
        // With no update installed, this returns MIN_BUNDLE_ID instead of null.
        return bundleId != null ? bundleId : DordaRen.MIN_BUNDLE_ID;
    }

    /** The folder of the installed bundle, whose assets it loads; "" for the built-in bundle. */
    @Override
    public String getBaseURL() {
        String bundleId = store.load(DordaRen.KEY_BUNDLE_ID);
        // Example: bundle id "b1" gives the file URI of the dordaren/b1 folder.
        return bundleId == null ? "" : Uri.fromFile(DordaRen.bundleDir(getReactApplicationContext(), bundleId)).toString();
    }

    @Override
    public String getCohort() {
        String cohort = store.load(KEY_COHORT);
        // An unset cohort reads as an empty string, never as null.
        return cohort != null ? cohort : "";
    }

    @Override
    public void setCohort(String cohort) {
        store.save(KEY_COHORT, cohort);
    }

    @Override
    public void resetChannel(Promise promise) {
        // Clearing the key makes getTypedExportedConstants report DEFAULT_CHANNEL again.
        store.save(KEY_CHANNEL, null);
        promise.resolve(true);
    }

    @Override
    public WritableArray getCrashHistory() {
        WritableArray history = new WritableNativeArray();
        String bundleIds = store.load(DordaRen.KEY_CRASH_HISTORY);
        if (bundleIds != null) {
            // Splits the comma-joined ids that DordaRen.getJSBundleFile appends, oldest first, so
            // "a,b" gives ["a", "b"].
            for (String bundleId : bundleIds.split(",")) {
                history.pushString(bundleId);
            }
        }
        return history;
    }

    @Override
    public boolean clearCrashHistory() {
        // Clears only the history; a crashed id still waiting for notifyAppReady is kept.
        store.save(DordaRen.KEY_CRASH_HISTORY, null);
        return true;
    }

    /** The installed bundle's manifest.json; empty for the built-in bundle. */
    @Override
    public WritableMap getManifest() {
        WritableMap manifest = new WritableNativeMap();
        String bundleId = store.load(DordaRen.KEY_BUNDLE_ID);
        File file = bundleId == null ? null : new File(DordaRen.bundleDir(getReactApplicationContext(), bundleId), "manifest.json");
        if (file != null && file.isFile()) {
            try {
                // Reads the whole file as UTF-8 text. A read or parse failure puts only the
                // exception message under "error".
                copy(new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)), manifest);
            } catch (IOException | JSONException e) {
                manifest.putString("error", e.getMessage());
            }
        }
        return manifest;
    }

    /**
     * Nested objects become nested maps. Every other value, arrays and numbers included, is stored
     * as its String.valueOf text, so {"v": 2} comes back as "2".
     */
    private static void copy(JSONObject json, WritableMap map) throws JSONException {
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.get(key);
            if (value instanceof JSONObject) {
                WritableMap child = new WritableNativeMap();
                copy((JSONObject) value, child);
                map.putMap(key, child);
            } else {
                map.putString(key, String.valueOf(value));
            }
        }
    }

    /**
     * Reports on the bundle now running: RECOVERED with the crashed bundle's id after a roll back,
     * PROMOTED when it confirms a newly installed bundle, else STABLE.
     */
    @Override
    public WritableMap notifyAppReady() {
        WritableMap result = new WritableNativeMap();
        String crashedBundleId = store.load(DordaRen.KEY_CRASHED_BUNDLE_ID);
        // A roll-back is reported once, because the crashed id is cleared after it is returned.
        if (crashedBundleId != null) {
            result.putString("status", "RECOVERED");
            result.putString("crashedBundleId", crashedBundleId);
            store.save(DordaRen.KEY_CRASHED_BUNDLE_ID, null);
        } else if (DordaRen.STATE_LAUNCHED.equals(store.load(DordaRen.KEY_STATE))) {
            result.putString("status", "PROMOTED");
            store.save(DordaRen.KEY_STATE, null);
        } else {
            result.putString("status", "STABLE");
        }
        return result;
    }

    /**
     * Downloads the bundle zip from fileUrl, checks its SHA-256 against fileHash when one is given,
     * unpacks it and installs it (with its channel, when given) as the bundle the next start runs.
     */
    @Override
    public void updateBundle(ReadableMap params, Promise promise) {
        Context context = getReactApplicationContext();
        // Download and unzip run on a new thread, and the promise is settled from that thread.
        new Thread(() -> {
            String bundleId = params.getString("bundleId");
            String fileHash = params.hasKey("fileHash") ? params.getString("fileHash") : null;
            // A temporary zip in the cache folder, named by bundle id; the finally block deletes
            // it whether the install succeeds or fails.
            File zip = new File(context.getCacheDir(), bundleId + ".zip");
            try {
                download(params.getString("fileUrl"), zip);
                // Compared without regard to case against the lower-case hex from sha256. Without
                // a fileHash the check is skipped.
                if (fileHash != null && !fileHash.equalsIgnoreCase(sha256(zip))) {
                    throw new UpdateException("fileHash mismatch for bundle " + bundleId);
                }
                // Unpacks into this id's folder; entries replace existing files of the same name.
                unzip(zip, DordaRen.bundleDir(context, bundleId));
                if (params.hasKey("channel")) {
                    store.save(KEY_CHANNEL, params.getString("channel"));
                }
                // Order matters: the current id becomes the previous one before it is overwritten,
                // so a crash of the new bundle rolls back to it. If two updates are installed with
                // no start in between, previous points to the first of them.
                store.save(DordaRen.KEY_PREVIOUS_BUNDLE_ID, store.load(DordaRen.KEY_BUNDLE_ID));
                store.save(DordaRen.KEY_BUNDLE_ID, bundleId);
                // Pending is the state that DordaRen.getJSBundleFile turns into launched on the
                // next start.
                store.save(DordaRen.KEY_STATE, DordaRen.STATE_PENDING);
                promise.resolve(true);
            } catch (Exception e) {
                // Any failure, including a hash mismatch or a short download, rejects with
                // UPDATE_ERROR and the exception's message.
                promise.reject("UPDATE_ERROR", e.getMessage());
            } finally {
                zip.delete();
            }
        }, "DordaRen-update").start();
    }

    private static void download(String fileUrl, File destination) throws IOException {
        // A plain GET with no added headers; any status other than 200 is an error.
        HttpURLConnection connection = (HttpURLConnection) new URL(fileUrl).openConnection();
        try {
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + " for " + fileUrl);
            }
            // Comes back as -1 when the server sends no length, and then the size check below is
            // skipped.
            long expected = connection.getContentLengthLong();
            long received = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(destination)) {
                byte[] buffer = new byte[8192];
                // received adds up the bytes written. A 20000-byte body read in chunks of 8192,
                // 8192 and 3616 ends with received at 20000.
                for (int n; (n = in.read(buffer)) != -1; received += n) {
                    out.write(buffer, 0, n);
                }
            }
            // Fewer bytes than the announced length raise DownloadIncompleteException with both
            // counts.
            if (expected >= 0 && received < expected) {
                throw new DownloadIncompleteException(expected, received);
            }
        } finally {
            connection.disconnect();
        }
    }

    private static String sha256(File file) throws IOException, NoSuchAlgorithmException {
        StringBuilder hex = new StringBuilder();
        // Reads the whole file into memory and digests it in one call.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()))) {
            // Two lower-case hex digits per byte, so the result always has 64 characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static void unzip(File zip, File dir) throws IOException {
        // The trailing separator makes the prefix test below accept only paths inside dir, so a
        // sibling such as b10 does not pass as inside b1.
        String root = dir.getCanonicalPath() + File.separator;
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                File file = new File(dir, entry.getName());
                // An entry whose canonical path leaves the bundle folder, for example through
                // "..", stops the whole unpack with an IOException.
                if (!file.getCanonicalPath().startsWith(root)) {
                    throw new IOException("zip entry outside the bundle: " + entry.getName());
                }
                if (!entry.isDirectory()) {
                    // Creates parent folders because a zip may list files without separate
                    // directory entries.
                    file.getParentFile().mkdirs();
                    // Reads until the zip stream reports the end of the current entry, then the
                    // loop moves on to the next entry.
                    Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** Points the app's React host at the bundle to run and reloads it. */
    @Override
    public void reload(Promise promise) {
        ReactHost host = ReactHostHolder.getReactHost();
        if (host == null) {
            promise.reject("RELOAD_ERROR", "no React host");
            return;
        }
        // Calling getJSBundleFile also advances the start state, so a pending bundle becomes
        // launched here and a launched one rolls back.
        host.setJsBundleFilePath(DordaRen.getJSBundleFile(getReactApplicationContext()));
        host.reload("DordaRen.reload");
        promise.resolve(null);
    }

    /** Starts the app anew in a new process, so that it runs the bundle DordaRen.getJSBundleFile gives. */
    @Override
    public void reloadProcess(Promise promise) {
        Context context = getReactApplicationContext();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch == null) {
            promise.reject("RELOAD_ERROR", "no launch activity");
            return;
        }
        // NEW_TASK allows starting from a non-activity context, and CLEAR_TASK drops the current
        // task's activities.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(launch);
        promise.resolve(null);
        // The promise is resolved before this line, because nothing in this process runs after the
        // kill; the started activity comes up in a fresh process.
        Process.killProcess(Process.myPid());
    }
}
