/*
 * Keeps login state in three SharedPreferences files: encrypted tokens in
 * "ReactiveEncryptedDataStorePrefs", a logout flag in "ReactiveDataStorePrefs", and plain values
 * in "come_bridge". Each token is AES/CBC-encrypted with an AndroidKeyStore key and saved as
 * Base64 of the IV followed by the ciphertext. If encryption throws, the token lands in
 * "come_bridge" instead. Getters read the memory cache first, then decrypt, then fall back to the
 * plain copy and re-save it through the setter, which moves it into encrypted storage.
 * getStoredValue and saveStorageValue form a key-value API that sends token alias names and the
 * guest flag key down these paths.
 */
package app.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Holds access and refresh tokens plus a guest auto-login flag. Tokens are cached in memory and
 * stored encrypted with an AndroidKeyStore key; the alias keys are answered from there, not kept
 * as plain copies in the "come_bridge" prefs.
 */
public abstract class TokenStore {
   /**
    * Set by setAccessToken to whether the token is empty, and mirrored to UserStore_isLogout.
    */
   private static volatile Boolean loggedOut = null;
   /**
    * In-memory token copies; null means not loaded, so a missing token is searched for in storage
    * again on every call.
    */
   private static volatile String cachedAccessToken = null;
   private static volatile String cachedFreshToken = null;
   /**
    * Boxed so that null marks "not loaded yet"; filled lazily by isGuestAutoLoginOut or directly
    * by the setter.
    */
   private static volatile Boolean guestAutoLoginOut = null;

   private static SharedPreferences getDataStorePrefs(Context context) {
      return context.getApplicationContext().getSharedPreferences("ReactiveDataStorePrefs", Context.MODE_PRIVATE);
   }

   private static SharedPreferences getSecurePrefs(Context context) {
      return context.getApplicationContext().getSharedPreferences("ReactiveEncryptedDataStorePrefs", Context.MODE_PRIVATE);
   }

   /**
    * Reuses the key under the fixed alias and creates it on first use, for encrypting and
    * decrypting. Randomized encryption means the cipher chooses the IV when encrypting.
    */
   private static SecretKey getSecretKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
      // The AndroidKeyStore must be loaded with load(null) before it can be queried.
      KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
      keyStore.load(null);
      // Reusing the alias keeps earlier ciphertexts decryptable; a newly generated key would make
      // decryptToken fail for them.
      if (keyStore.containsAlias("reactive_encrypted_datastore_alias")) {
         return (SecretKey)keyStore.getKey("reactive_encrypted_datastore_alias", null);
      } else {
         KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
         KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder("reactive_encrypted_datastore_alias", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes("CBC")
            .setEncryptionPaddings("PKCS7Padding")
            .setRandomizedEncryptionRequired(true)
            .build();
         keyGenerator.init(spec);
         return keyGenerator.generateKey();
      }
   }

   // Stored payload is the 16-byte IV followed by the ciphertext, Base64-encoded.
   private static String decryptToken(Context context, String key) {
      SharedPreferences sp = getSecurePrefs(context);
      String payload = sp.getString(key, null);
      if (payload == null) {
         return null;
      } else {
         try {
            byte[] all = Base64.decode(payload, Base64.DEFAULT);
            // CBC with PKCS7 padding always yields at least one 16-byte block, so a payload of 16
            // bytes or fewer holds no ciphertext and counts as absent.
            if (all.length <= 16) {
               return null;
            } else {
               byte[] iv = Arrays.copyOfRange(all, 0, 16);
               byte[] encrypted = Arrays.copyOfRange(all, 16, all.length);
               Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
               // The IV is the first 16 bytes split off above.
               cipher.init(Cipher.DECRYPT_MODE, getSecretKey(), new IvParameterSpec(iv));
               byte[] decrypted = cipher.doFinal(encrypted);
               return new String(decrypted, StandardCharsets.UTF_8);
            }
         } catch (Exception ex) {
            Log.w("Login", "token decrypt failed key=" + key + ": " + ex.getMessage());
            // Any failure, such as a key that no longer matches, returns null so the getter falls
            // back to the plain prefs.
            return null;
         }
      }
   }

   /**
    * The IV produced by the cipher is prepended so decryptToken can split
    * it off, and a plain copy left under the same key is dropped. If anything throws, the value
    * goes to the plain prefs under the same key instead.
    */
   private static void encryptAndStore(Context context, String key, String value) {
      try {
         Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
         cipher.init(Cipher.ENCRYPT_MODE, getSecretKey());
         // Read after init, because the cipher generated a fresh IV there; for AES it is 16 bytes,
         // the length decryptToken splits off.
         byte[] iv = cipher.getIV();
         byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
         byte[] output = new byte[iv.length + encrypted.length];
         System.arraycopy(iv, 0, output, 0, iv.length);
         System.arraycopy(encrypted, 0, output, iv.length, encrypted.length);
         SharedPreferences sp = getSecurePrefs(context);
         sp.edit().putString(key, Base64.encodeToString(output, Base64.DEFAULT)).apply();
         getPrefs(context).edit().remove(key).apply();
      } catch (Exception ex) {
         Log.w("Login", "token encrypt failed key=" + key + ": " + ex.getMessage());
         getPrefs(context).edit().putString(key, value).apply();
      }
   }

   public static String getAccessToken(Context context) {
      if (cachedAccessToken != null) {
         return cachedAccessToken;
      } else {
         String value = decryptToken(context, "access_token");
         if (value == null) {
            value = getPrefs(context).getString("access_token", null);
            if (value != null) {
               // Example: no encrypted entry but "come_bridge" holds "t1", so the plain "t1" is
               // found and setAccessToken re-encrypts it, marking the user logged in and setting
               // the guest flag to false as a side effect.
               setAccessToken(context, value);
            }
         }

         // A null result is not cached, so the next call searches storage again.
         cachedAccessToken = value;
         return value;
      }
   }

   public static String getFreshToken(Context context) {
      if (cachedFreshToken != null) {
         return cachedFreshToken;
      } else {
         String value = decryptToken(context, "fresh_token");
         if (value == null) {
            value = getPrefs(context).getString("fresh_token", null);
            if (value != null) {
               // Migrating a plain empty value through setFreshToken also clears the access token.
               setFreshToken(context, value);
            }
         }

         cachedFreshToken = value;
         return value;
      }
   }

   public static String getStoredValue(Context context, String key) {
      // Keys are trimmed first, so " access_token " matches; blank keys, missing tokens and
      // missing values all come back as "" rather than null.
      String normalized = trimKey(key);
      if (normalized.length() == 0) {
         return "";
      } else if (isAccessTokenKey(normalized)) {
         String accessToken = getAccessToken(context);
         if (accessToken != null) {
            return accessToken;
         }
         return "";
      } else if (isFreshTokenKey(normalized)) {
         String freshToken = getFreshToken(context);
         if (freshToken != null) {
            return freshToken;
         }
         return "";
      } else if (isGuestAutoLoginKey(normalized)) {
         // The guest flag is answered as "1" or "", the same strings it is stored as.
         return isGuestAutoLoginOut(context) ? "1" : "";
      } else {
         String value = getPrefs(context).getString(normalized, "");
         return value != null ? value : "";
      }
   }

   public static void saveStorageValue(Context context, String key, String value) {
      String normalized = trimKey(key);
      // Null values and blank keys are ignored, but an empty string is stored; for a token key, ""
      // clears that token.
      if (normalized.length() != 0 && value != null) {
         Log.i("Login", "saveStorageValue key=" + normalized + ", empty=" + value.isEmpty());
         if (isAccessTokenKey(normalized)) {
            setAccessToken(context, value);
         } else if (isFreshTokenKey(normalized)) {
            setFreshToken(context, value);
         } else if (isGuestAutoLoginKey(normalized)) {
            // Only exactly "1" sets the flag; any other value clears it.
            setGuestAutoLoginOut(context, "1".equals(value));
         } else {
            getPrefs(context).edit().putString(normalized, value).apply();
         }
      }
   }

   public static void setAccessToken(Context context, String token) {
      if (token != null) {
         cachedAccessToken = token;
         // An empty token means logged out: "" sets loggedOut and the guest flag to true, while a
         // non-empty token sets both to false.
         loggedOut = token.length() == 0;
         encryptAndStore(context, "access_token", token);
         getDataStorePrefs(context).edit().putBoolean("UserStore_isLogout", loggedOut).apply();
         if (token.length() > 0) {
            setGuestAutoLoginOut(context, false);
         } else {
            setGuestAutoLoginOut(context, true);
         }

         // Plain copies under the alias names accepted by isAccessTokenKey are dropped.
         getPrefs(context).edit()
            .remove("auth_token")
            .remove("quan_access_token")
            .apply();
      }
   }

   public static void setFreshToken(Context context, String token) {
      if (token != null) {
         cachedFreshToken = token;
         encryptAndStore(context, "fresh_token", token);
         getPrefs(context).edit()
            .remove("refresh_token")
            .remove("quan_fresh_token")
            .apply();
         // Clearing the refresh token also clears the access token, and through it sets the logout
         // and guest flags.
         if (token.length() == 0) {
            setAccessToken(context, "");
         }
      }
   }

   private static SharedPreferences getPrefs(Context context) {
      return context.getApplicationContext().getSharedPreferences("come_bridge", Context.MODE_PRIVATE);
   }

   /**
    * Every alias spelling here routes to the single "access_token" entry.
    */
   private static boolean isAccessTokenKey(String key) {
      return "access_token".equals(key)
         || "quan_access_token".equals(key)
         || "auth_token".equals(key)
         || "accessToken".equals(key)
         || "authToken".equals(key);
   }

   /**
    * Every alias spelling here routes to the single "fresh_token" entry.
    */
   private static boolean isFreshTokenKey(String key) {
      return "fresh_token".equals(key)
         || "quan_fresh_token".equals(key)
         || "refresh_token".equals(key)
         || "freshToken".equals(key)
         || "refreshToken".equals(key);
   }

   private static boolean isGuestAutoLoginKey(String key) {
      return "quan_guest_auto_login_out".equals(key);
   }

   public static boolean isGuestAutoLoginOut(Context context) {
      Boolean cached = guestAutoLoginOut;
      if (cached != null) {
         return cached;
      } else {
         // Only the stored string "1" counts as set; a missing or empty entry reads as false, and
         // that result is cached.
         boolean disabled = "1".equals(getPrefs(context).getString("quan_guest_auto_login_out", ""));
         guestAutoLoginOut = disabled;
         return disabled;
      }
   }

   public static void setGuestAutoLoginOut(Context context, boolean disabled) {
      guestAutoLoginOut = disabled;
      // False is written as "" rather than by removing the key.
      getPrefs(context).edit().putString("quan_guest_auto_login_out", disabled ? "1" : "").apply();
      Log.i("Login", "setGuestAutoLoginOut disabled=" + disabled);
   }

   private static String trimKey(String key) {
      // Null becomes "", which callers treat as no key.
      return key == null ? "" : key.trim();
   }
}
