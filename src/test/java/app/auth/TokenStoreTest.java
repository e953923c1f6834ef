package app.auth;

import static org.junit.Assert.assertEquals;

import android.content.Context;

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
        context = RuntimeEnvironment.getApplication();
        forgetCachedValues();
    }

    /** TokenStore keeps what it read in static fields; forgetting them makes the next read go to storage. */
    static void forgetCachedValues() {
        for (String field : new String[] {"loggedOut", "cachedAccessToken", "cachedFreshToken", "guestAutoLoginOut"}) {
            ReflectionHelpers.setStaticField(TokenStore.class, field, null);
        }
    }

    @Test
    public void tokenPairIsStoredAndReadBackFromStorage() {
        TokenStore.setAccessToken(context, "access-1");
        TokenStore.setFreshToken(context, "fresh-1");
        forgetCachedValues();

        assertEquals("access-1", TokenStore.getAccessToken(context));
        assertEquals("fresh-1", TokenStore.getFreshToken(context));
        assertEquals("access-1", TokenStore.getStoredValue(context, "accessToken"));
        assertEquals("fresh-1", TokenStore.getStoredValue(context, " refreshToken "));
    }
}
