/*
 * Checks that RsaEncryptHelper.encryptSigned returns one unwrapped Base64 RSA block for a device
 * id and a timestamp.
 */
package app.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RsaEncryptHelperTest {
    @Test
    public void signedValueIsOneRsa2048BlockInUnwrappedBase64() {
        String signature = RsaEncryptHelper.encryptSigned("COME_DEVICE_x", 1_700_000_000L);
        assertFalse(signature.contains("\n"));
        // 2048 bits / 8 = 256 bytes once decoded.
        assertEquals(256, Base64.decode(signature, Base64.NO_WRAP).length);
    }
}
