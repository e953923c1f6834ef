/*
 * Checks that TokenStore persists tokens: values written through the setters or saveStorageValue
 * come back through the getters and getStoredValue, including alias key names, logout side effects
 * and the choice between plain and encrypted preferences. TokenStore caches what it reads in
 * static fields. Every test therefore starts by nulling them, and nulls them again before any read
 * that must come from storage rather than memory. Without that, a passing assertion could only
 * show that the cache works.
 */
package app.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TokenStoreTest {
    private Context context;

    @Before
    public void setUp() {
        // Robolectric's application context backs getSharedPreferences, so the preferences the
        // tests open here are the ones TokenStore writes.
        context = RuntimeEnvironment.getApplication();
        // The static cache outlives a single test, so without this reset values from an earlier
        // test would be returned without touching storage.
        forgetCachedValues();
    }

    /** TokenStore keeps what it read in static fields; forgetting them makes the next read go to storage. */
    static void forgetCachedValues() {
        // These names must match TokenStore's static fields exactly, so renaming a field there
        // breaks this reset.
        for (String field : new String[] {"loggedOut", "cachedAccessToken", "cachedFreshToken", "guestAutoLoginOut"}) {
            ReflectionHelpers.setStaticField(TokenStore.class, field, null);
        }
    }

    @Test
    public void tokenPairIsStoredAndReadBackFromStorage() {
        TokenStore.setAccessToken(context, "access-1");
        TokenStore.setFreshToken(context, "fresh-1");
        // Dropping the cache here makes the assertions below read what the setters persisted
        // rather than what they remembered.
        forgetCachedValues();

        assertEquals("access-1", TokenStore.getAccessToken(context));
        assertEquals("fresh-1", TokenStore.getFreshToken(context));
        assertEquals("access-1", TokenStore.getStoredValue(context, "accessToken"));
        // The spaces around the key show that getStoredValue trims keys before matching the
        // refreshToken alias.
        assertEquals("fresh-1", TokenStore.getStoredValue(context, " refreshToken "));
    }

    @Test
    public void aliasKeysReachTheSameTokensAndOnlyOneTurnsGuestLoginOff() {
        // One write under any access alias is enough, because each of the four access names below
        // reads the same value; the same holds for the four refresh names.
        TokenStore.saveStorageValue(context, "quan_access_token", "access-2");
        TokenStore.saveStorageValue(context, "refreshToken", "fresh-2");
        TokenStore.saveStorageValue(context, "nickname", "ann");
        // A blank key keeps nothing, which is why reading " " below gives the empty string.
        TokenStore.saveStorageValue(context, " ", "ignored");

        for (String key : new String[] {"access_token", "auth_token", "accessToken", "authToken"}) {
            assertEquals(key, "access-2", TokenStore.getStoredValue(context, key));
        }
        for (String key : new String[] {"fresh_token", "quan_fresh_token", "refresh_token", "freshToken"}) {
            assertEquals(key, "fresh-2", TokenStore.getStoredValue(context, key));
        }
        assertEquals("ann", TokenStore.getStoredValue(context, "nickname"));
        assertEquals("", TokenStore.getStoredValue(context, " "));

        TokenStore.saveStorageValue(context, "quan_guest_auto_login_out", "true");
        // Saving the text true does not set the guest flag, while the key still stores the value 1
        // and returns it as plain text.
        assertFalse(TokenStore.isGuestAutoLoginOut(context));
        TokenStore.saveStorageValue(context, "quan_guest_auto_login_out", "1");
        assertEquals("1", TokenStore.getStoredValue(context, "quan_guest_auto_login_out"));
    }

    @Test
    public void anEmptyTokenLogsOutAndClearingTheRefreshTokenClearsTheAccessToken() {
        TokenStore.setAccessToken(context, "access-3");
        TokenStore.setFreshToken(context, "fresh-3");
        // An empty access token counts as a logout: it sets UserStore_isLogout in
        // ReactiveDataStorePrefs and the guest flag, but keeps the refresh token.
        TokenStore.setAccessToken(context, "");
        SharedPreferences dataStore = context.getSharedPreferences("ReactiveDataStorePrefs", 0);
        assertTrue(dataStore.getBoolean("UserStore_isLogout", false));
        assertTrue(TokenStore.isGuestAutoLoginOut(context));
        assertEquals("fresh-3", TokenStore.getFreshToken(context));

        TokenStore.setAccessToken(context, "access-4");
        // The default of true means this passes only if false was actually written, not merely
        // when the key is absent.
        assertFalse(dataStore.getBoolean("UserStore_isLogout", true));
        assertFalse(TokenStore.isGuestAutoLoginOut(context));

        // Clearing the refresh token also empties the access token, and the check reads both from
        // storage after the cache is forgotten.
        TokenStore.setFreshToken(context, "");
        forgetCachedValues();
        assertEquals("", TokenStore.getAccessToken(context));
        assertEquals("", TokenStore.getFreshToken(context));
        // The guest flag is read back from storage once the cache is gone.
        assertTrue(TokenStore.isGuestAutoLoginOut(context));
    }

    @Test
    public void withoutAndroidKeyStoreTokensLiveInThePlainPrefsAndAreReadFromThere() {
        // come_bridge holds the plain copies and ReactiveEncryptedDataStorePrefs the encrypted
        // ones, so opening both directly shows where a write lands.
        SharedPreferences plain = context.getSharedPreferences("come_bridge", 0);
        SharedPreferences encrypted = context.getSharedPreferences("ReactiveEncryptedDataStorePrefs", 0);
        TokenStore.setAccessToken(context, "access-5");
        assertFalse(encrypted.contains("access_token"));
        assertEquals("access-5", plain.getString("access_token", null));
        // The alias names are answered from the store, not kept as plain copies.
        assertFalse(plain.contains("auth_token") || plain.contains("quan_access_token"));

        // An unreadable encrypted copy is passed over for the plain one, as a value that an
        // earlier version left only in the plain prefs is picked up.
        encrypted.edit().putString("fresh_token", "AAAA").apply();
        // Both files now hold a fresh_token, and the cache is cleared next so the getter has to
        // choose between them.
        plain.edit().putString("fresh_token", "fresh-5").apply();
        forgetCachedValues();
        assertEquals("fresh-5", TokenStore.getFreshToken(context));
        assertFalse(plain.contains("quan_fresh_token") || plain.contains("refresh_token"));
    }
}
