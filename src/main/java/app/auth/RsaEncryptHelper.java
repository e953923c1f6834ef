/*
 * Produces RSA ciphertext from a public key parsed once from an embedded X.509 string.
 * encryptSigned builds a lowercase MD5 hex signature of the timestamp, a literal "3" and the data,
 * then encrypts only that signature. Both encrypt and md5Hex catch every exception, log it and
 * return "" instead of throwing.
 */
package app.auth;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;

import javax.crypto.Cipher;

/**
 * RSA encryption with a bundled public key. Output is Base64 with NO_WRAP, so it has no
 * line breaks.
 */
public abstract class RsaEncryptHelper {
   /**
    * The parsed key, published by getPublicKey under a double-checked lock; volatile keeps the
    * unlocked read from seeing a half-built key.
    */
   private static volatile PublicKey publicKey = null;

   public static String encryptSigned(String data, long timestamp) {
      // Example: timestamp 42 and data "AbC" give "423AbC", lowercased to "423abc"; its
      // 32-character MD5 hex is what gets encrypted, not the data itself.
      String sign = md5Hex((timestamp + "3" + data).toLowerCase(Locale.ROOT));
      return encrypt(sign);
   }

   public static String encrypt(String plainText) {
      try {
         Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
         cipher.init(Cipher.ENCRYPT_MODE, getPublicKey());
         // PKCS#1 v1.5 padding is randomized, so equal inputs give different output on each call;
         // a null plainText throws here and ends as "".
         byte[] encrypted = cipher.doFinal(plainText.getBytes("UTF-8"));
         return Base64.encodeToString(encrypted, Base64.NO_WRAP);
      } catch (Exception e) {
         Log.e("Login", "RsaEncryptHelper encrypt failed", e);
         return "";
      }
   }

   private static PublicKey getPublicKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
      // A single volatile read on the fast path; the lock is taken only while the key is still
      // null.
      PublicKey cached = publicKey;
      if (cached != null) {
         return cached;
      } else {
         synchronized (RsaEncryptHelper.class) {
            if (publicKey == null) {
               byte[] decoded = Base64.decode("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAzE7RtCXQnlRP+Bp9X3+vsdkJI674SEhpaL3Zt1+NHGH4/ac/HVjXlVstUbzeCuuSZwTQtOr+1U0hNkkHObiArtE3Ulzz2LQ1FPY9SHeqZ/ztYsXg5OERWft82Ra3L7D5JDFJ1buMcidxQQQXRAXGhhO9+/LZfZGY4jjVHMKN+X/hKytZrC89N386wYvJ6z+ixm3AFP7JG2xgz0V3kA9rzc6CvWCYKVb3qE8dWHCoKKs6C6SsqOQ7d+8hLb28HqC7USAQsqi2/AAz5c3ctYQ7m/MObTEpwVeVAIYeBfg/ujH08pge7Kgf/ZnBn/AOZvbG5BwX/MoxCW2F4cknu8TmdwIDAQAB", Base64.DEFAULT);
               KeyFactory keyFactory = KeyFactory.getInstance("RSA");
               publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(decoded));
            }

            return publicKey;
         }
      }
   }

   private static String md5Hex(String input) {
      try {
         MessageDigest digest = MessageDigest.getInstance("MD5");
         byte[] bytes = digest.digest(input.getBytes(StandardCharsets.UTF_8));
         StringBuilder sb = new StringBuilder(bytes.length * 2);

         for (byte b : bytes) {
            // %02x pads each byte to two lowercase hex digits, so the 16 digest bytes give 32
            // characters.
            sb.append(String.format(Locale.US, "%02x", b));
         }

         return sb.toString();
      } catch (Exception e) {
         Log.e("Login", "RsaEncryptHelper md5 failed", e);
         return "";
      }
   }
}
