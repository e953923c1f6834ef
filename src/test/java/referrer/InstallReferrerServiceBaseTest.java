/*
 * Runs InstallReferrerServiceBase against a local Binder whose onTransact executes in-process.
 * newRequestParcel writes the interface token, and transactAndRead sends the request and returns
 * the reply. The request is recycled in both outcomes, and the reply is also recycled when the
 * remote side writes an exception, which is then rethrown. The fake Service keeps both parcels so
 * the tests can read their recycled flag afterwards.
 */
package referrer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerServiceBaseTest {
    /**
     * Must match the token newRequestParcel writes, or enforceInterface throws.
     */
    private static final String DESCRIPTOR = "com.google.android.finsky.externalreferrer.IGetInstallReferrerService";

    /** The remote side: checks the token, then answers the referrer or, when told to, an error. */
    private static final class Service extends Binder {
        final boolean failing;
        Parcel request;
        Parcel reply;

        Service(boolean failing) {
            this.failing = failing;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            this.request = data;
            this.reply = reply;
            // enforceInterface consumes the token, so the following readString returns the
            // caller's first string.
            data.enforceInterface(DESCRIPTOR);
            if (failing) {
                // Reading this reply on the client rethrows it as an IllegalStateException with
                // the same message.
                reply.writeException(new IllegalStateException("no referrer"));
            } else {
                reply.writeNoException();
                // With the request string "store" and transaction code 1, this writes
                // utm_source=store;code=1.
                reply.writeString("utm_source=" + data.readString() + ";code=" + code);
            }
            return true;
        }
    }

    @Test
    public void sendsTheInterfaceTokenAndReturnsTheReply() throws Exception {
        Service service = new Service(false);
        InstallReferrerServiceBase client = new InstallReferrerServiceBase(service) { };
        assertSame(service, client.asBinder());

        Parcel request = client.newRequestParcel();
        request.writeString("store");
        Parcel reply = client.transactAndRead(request);

        assertSame(service.reply, reply);
        assertEquals("utm_source=store;code=1", reply.readString());
        assertTrue(recycled(service.request));
        // The reply is handed over unrecycled, so the caller owns it and recycles it when done.
        assertFalse(recycled(reply));
        reply.recycle();
    }

    @Test
    public void aFailingTransactRecyclesBothParcelsAndRethrows() {
        Service service = new Service(true);
        InstallReferrerServiceBase client = new InstallReferrerServiceBase(service) { };

        IllegalStateException thrown = assertThrows(IllegalStateException.class,
            () -> client.transactAndRead(client.newRequestParcel()));
        assertEquals("no referrer", thrown.getMessage());
        assertTrue(recycled(service.request));
        assertTrue(recycled(service.reply));
    }

    private static boolean recycled(Parcel parcel) {
        return ReflectionHelpers.getField(parcel, "mRecycled");
    }
}
