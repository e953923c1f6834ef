/*
 * Gives the app one stable device id, kept in the "come_bridge" prefs and cached in memory with a
 * "COME_DEVICE_" prefix. On the first call, getDeviceId resolves the id under a class lock. It
 * reuses any stored id, else tries the advertising id, else derives an id from android_id or a
 * random UUID. When a fallback id was locked, gaidPending stays set. Each later getDeviceId call
 * off the main thread then retries the advertising id through upgradeToGaid, which replaces both
 * the stored and the cached id once the value is valid.
 */
package app.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import logging.AdvertisingIdFetcher;

public abstract class DeviceIdProvider {
   /**
    * Prefixed id for the process, null until the first resolve; volatile so the unlocked read in
    * getDeviceId sees a value set under the lock.
    */
   private static volatile String cachedDeviceId = null;
   /**
    * Set while a fallback id is locked and the advertising id is still owed; cleared once a valid
    * one is stored or an existing id is reused.
    */
   private static volatile boolean gaidPending = false;

   private static String fetchGaid(Context context) {
      return AdvertisingIdFetcher.getAdvertisingId(context);
   }

   public static String getDeviceId(Context context) {
      Context appContext = context.getApplicationContext();
      String deviceId;
      // The fast path skips the lock; upgradeToGaid runs before the read so a just-made upgrade is
      // returned.
      if (cachedDeviceId != null) {
         upgradeToGaid(appContext);
         deviceId = cachedDeviceId;
      } else {
         synchronized (DeviceIdProvider.class) {
            // Checked again under the lock because another thread may have resolved the id while
            // this one waited.
            if (cachedDeviceId == null) {
               SharedPreferences prefs = appContext.getSharedPreferences("come_bridge", Context.MODE_PRIVATE);
               String resolved = resolveDeviceId(appContext, prefs);
               // Stored ids carry no prefix, so "abc" becomes "COME_DEVICE_abc"; an already
               // prefixed value is kept as is, so the prefix never doubles.
               if (resolved.startsWith("COME_DEVICE_")) {
                  cachedDeviceId = resolved;
               } else {
                  cachedDeviceId = "COME_DEVICE_" + resolved;
               }

               upgradeToGaid(appContext);
               return cachedDeviceId;
            }

            upgradeToGaid(appContext);
            deviceId = cachedDeviceId;
         }
      }

      return deviceId;
   }

   public static String getDeviceIdValue(Context context) {
      return getDeviceId(context);
   }

   /**
    * Returns the first candidate with a non-whitespace character, else "", so callers always get a
    * non-null string.
    */
   private static String firstNonBlank(String... candidates) {
      if (candidates == null) {
         return "";
      } else {
         for (String value : candidates) {
            if (!isBlank(value)) {
               return value;
            }
         }
         return "";
      }
   }

   private static boolean isBlank(String text) {
      return text == null || text.trim().isEmpty();
   }

   private static boolean isMainThread() {
      return Looper.getMainLooper() == Looper.myLooper();
   }

   /**
    * A fetch that yields "" or the all-zero UUID string counts as no advertising id and leads to
    * the fallback.
    */
   private static boolean isValidGaid(String gaid) {
      return !isBlank(gaid) && !"00000000-0000-0000-0000-000000000000".equals(gaid);
   }

   private static void logDeviceId(String phase, String source, String value) {
      Log.i("Login", "device id " + phase + " source=" + source + ", raw=" + (isBlank(value) ? "<empty>" : value));
   }

   private static String resolveDeviceId(Context context, SharedPreferences prefs) {
      // Precedence is device_id_gaid, then device_id_local, then device_id_random.
      String existing = firstNonBlank(
         prefs.getString("device_id_gaid", ""),
         prefs.getString("device_id_local", ""),
         prefs.getString("device_id_random", "")
      );
      if (!isBlank(existing)) {
         gaidPending = false;
         String source = resolveSource(prefs, existing);
         // Example: only device_id_local holds "x", so the source resolves to "fallback" and "x"
         // is copied to device_id_gaid so the next lookup finds it first.
         if (isBlank(prefs.getString("device_id_gaid", ""))) {
            prefs.edit().putString("device_id_gaid", existing).putString("device_id_source", source).apply();
         }

         logDeviceId("reuse", source, existing);
         return existing;
      } else {
         // Raised before the fetch and left set on the fallback path, so upgradeToGaid keeps
         // retrying later.
         gaidPending = true;
         String gaid = "";

         // Fetch errors are swallowed; gaid stays "" and the fallback is used.
         try {
            gaid = fetchGaid(context);
         } catch (Exception ignored) {
         }

         if (isValidGaid(gaid)) {
            prefs.edit().putString("device_id_gaid", gaid).putString("device_id_source", "gaid").apply();
            gaidPending = false;
            logDeviceId("lock", "gaid", gaid);
            return gaid;
         } else {
            String fallback = generateFallbackId(context);
            prefs.edit().putString("device_id_gaid", fallback).putString("device_id_source", "fallback").apply();
            logDeviceId("lock", "fallback", fallback);
            return fallback;
         }
      }
   }

   /**
    * A stored source wins; otherwise the id counts as "gaid" only when it equals the
    * device_id_gaid entry.
    */
   private static String resolveSource(SharedPreferences prefs, String device_id) {
      String source = prefs.getString("device_id_source", "");
      if (!isBlank(source)) {
         return source;
      } else {
         String gaid = prefs.getString("device_id_gaid", "");
         return !isBlank(gaid) && gaid.equals(device_id) ? "gaid" : "fallback";
      }
   }

   // Replaces a fallback id with the advertising id once it can be read off the main thread.
   private static void upgradeToGaid(Context context) {
      if (gaidPending && !isMainThread()) {
         synchronized (DeviceIdProvider.class) {
            // Rechecked under the lock, since another thread may have finished the upgrade while
            // this one waited.
            if (!gaidPending) {
               return;
            }

            SharedPreferences prefs = context.getSharedPreferences("come_bridge", Context.MODE_PRIVATE);
            // A source already "gaid" leaves nothing to upgrade, so the flag is cleared without a
            // fetch.
            if ("gaid".equals(prefs.getString("device_id_source", ""))) {
               gaidPending = false;
               return;
            }

            String gaid = fetchGaid(context);
            // An invalid result leaves gaidPending set, so the next call made off the main thread
            // tries again.
            if (isValidGaid(gaid)) {
               prefs.edit().putString("device_id_gaid", gaid).putString("device_id_source", "gaid").apply();
               // The cache is replaced too, so later calls return the prefixed advertising id.
               cachedDeviceId = "COME_DEVICE_" + gaid;
               gaidPending = false;
               logDeviceId("upgrade", "gaid", gaid);
               return;
            }
         }
      }
   }

   private static String generateFallbackId(Context context) {
      try {
         String androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
         // A blank android_id or the one fixed value in this check is skipped; otherwise
         // nameUUIDFromBytes gives a name-based UUID, so the same android_id always maps to the
         // same id.
         if (!isBlank(androidId) && !"9774d56d682e549c".equals(androidId)) {
            UUID uuid = UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8));
            return uuid.toString();
         }
      } catch (Exception ex) {
         Log.w("Login", "generateUuidFallback by android_id failed: " + ex.getClass().getSimpleName());
      }

      // A random UUID differs on each call; the id stays stable only because resolveDeviceId
      // stores it.
      return UUID.randomUUID().toString();
   }
}
