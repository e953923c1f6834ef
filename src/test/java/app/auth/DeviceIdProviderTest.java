/*
 * Checks how DeviceIdProvider picks, prefixes and stores a device id in the come_bridge
 * preferences when no advertising id is available: one derived from ANDROID_ID, a random one for a
 * known emulator value, or one already stored.
 */
package app.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Runs on the main thread, where no advertising id is waited for, as the app's first call does. */
@RunWith(RobolectricTestRunner.class)
public class DeviceIdProviderTest {
    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("come_bridge", 0);
        // DeviceIdProvider keeps the id in static fields, so each test clears them to make the
        // next call read the preferences again.
        forgetCachedId();
    }

    private static void forgetCachedId() {
        // Set by field name; renaming either field breaks every test here.
        ReflectionHelpers.setStaticField(DeviceIdProvider.class, "cachedDeviceId", null);
        ReflectionHelpers.setStaticField(DeviceIdProvider.class, "gaidPending", false);
    }

    @Test
    public void fallbackIdComesFromAndroidIdAndIsStoredForTheNextStart() {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // The expected id is the name-based UUID of the ANDROID_ID's UTF-8 bytes, so it is the
        // same every time for the same device.
        String expected = UUID.nameUUIDFromBytes("a1b2c3d4e5f60718".getBytes(StandardCharsets.UTF_8)).toString();

        assertEquals("COME_DEVICE_" + expected, DeviceIdProvider.getDeviceId(context));
        assertEquals("COME_DEVICE_" + expected, DeviceIdProvider.getDeviceIdValue(context));
        // The stored value has no prefix, and its source is recorded as fallback.
        assertEquals(expected, prefs.getString("device_id_gaid", ""));
        assertEquals("fallback", prefs.getString("device_id_source", ""));
    }

    @Test
    public void theEmulatorsAndroidIdGivesARandomId() {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        String id = DeviceIdProvider.getDeviceId(context);
        // Only the shape is checked: the prefix followed by a 36-character UUID string.
        assertTrue(id, id.matches("COME_DEVICE_[0-9a-f-]{36}"));
        assertNotEquals("COME_DEVICE_" + UUID.nameUUIDFromBytes("9774d56d682e549c".getBytes(StandardCharsets.UTF_8)), id);
    }

    @Test
    public void aStoredIdIsReusedWithOnePrefixAndCopiedToTheFirstSlot() {
        prefs.edit().putString("device_id_local", "legacy-7").apply();
        assertEquals("COME_DEVICE_legacy-7", DeviceIdProvider.getDeviceId(context));
        assertEquals("legacy-7", prefs.getString("device_id_gaid", ""));
        assertEquals("fallback", prefs.getString("device_id_source", ""));

        // Cleared again so the next call rereads the preferences instead of returning the cached
        // legacy-7 id.
        forgetCachedId();
        prefs.edit().putString("device_id_gaid", "COME_DEVICE_abc").apply();
        // A stored value that already starts with COME_DEVICE_ is not prefixed a second time.
        assertEquals("COME_DEVICE_abc", DeviceIdProvider.getDeviceId(context));
    }
}
