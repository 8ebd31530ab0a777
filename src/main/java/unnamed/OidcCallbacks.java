/*
 * Defines the callback interface through which the ID app's OIDC service reports each request's
 * result, and a Stub that decodes incoming binder transactions into calls on it. A client
 * subclasses Stub, overrides the results it waits for and passes the object to the service as a
 * binder. Each incoming code picks one method, whose arguments are read from the parcel in
 * parameter order. The switch in onTransact numbers the methods in declared order from 0 to 15,
 * and the sending side has to use the same numbering and argument types.
 */
package unnamed;

import android.os.Binder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callbacks of the ID app's OIDC service (DimOidcService): each request's result comes back through one of these.
 */
public interface OidcCallbacks extends IInterface {
    void onCompleteGetOneTimeTokenOIDC(int resultCode, String oneTimeToken, String sessionParam) throws RemoteException;

    void onCompleteRequestOidcToken(int resultCode, String oidcToken, String sessionParam) throws RemoteException;

    void onCompleteCheckAppRegistration(int resultCode, int result, String sessionParam) throws RemoteException;

    void onCompleteLogout(int resultCode, int result, String sessionParam) throws RemoteException;

    void onCompleteSetHasIdInduction(int resultCode, String sessionParam) throws RemoteException;

    void onCompleteUpdateExecutionIdInduction(int resultCode, int needExecute, String sessionParam) throws RemoteException;

    void onCompleteGetToken(int resultCode, String token, String sessionParam) throws RemoteException;

    /**
     * The three status callbacks carry a detail int and a data string in place of a session
     * parameter.
     */
    void onCompleteCheckStatus(int resultCode, int detail, String data) throws RemoteException;

    void onCompleteQueryStatus(int resultCode, int detail, String data) throws RemoteException;

    void onCompleteUpdateStatus(int resultCode, int detail, String data) throws RemoteException;

    void onCompleteRequest(int resultCode, String data) throws RemoteException;

    /**
     * Here requestId comes first and resultCode second; onReceiveLocation carries no result code
     * at all.
     */
    void onCompleteGetLocation(int requestId, int resultCode, String location) throws RemoteException;

    void onReceiveLocation(int requestId, String location) throws RemoteException;

    void onCompleteGetCooperativeLinkingKey(int requestId, int resultCode, String cooperativeLinkingKey) throws RemoteException;

    /**
     * Unlike the location and linking-key callbacks, the result code comes before requestId here,
     * and the stub reads the two ints in this declared order.
     */
    void onCompleteGetAuthCode(int resultCode, int requestId, String authCode) throws RemoteException;

    /**
     * No result code: the parcel holds an int, then two strings.
     */
    void onCompleteGetAccessToken(int requestId, String authCode, String accessToken) throws RemoteException;

    /**
     * Receives the calls from the ID app; each one not overridden does nothing.
     */
    abstract class Stub extends Binder implements OidcCallbacks {
        /**
         * Interface token: attached in the constructor, written back for INTERFACE_TRANSACTION and
         * checked by enforceInterface on every callback code, so it has to equal the token the ID
         * app writes.
         */
        public static final String DESCRIPTOR = "com.ixvano.android.idmanager.IDimServiceAppOidcCallbacks";

        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface with that descriptor
            // returns this object rather than a proxy within the same process.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // A query for the interface name: the reply is the descriptor and no callback runs.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Only the 16 callback codes are decoded here: FIRST_CALL_TRANSACTION + 16 falls
            // through to Binder's own handling, while + 15 reaches onCompleteGetAccessToken.
            if (code < FIRST_CALL_TRANSACTION || code >= FIRST_CALL_TRANSACTION + 16) {
                return super.onTransact(code, data, reply, flags);
            }
            // Throws SecurityException if the parcel's interface token is not DESCRIPTOR, before
            // any argument is read.
            data.enforceInterface(DESCRIPTOR);
            // The offset from FIRST_CALL_TRANSACTION selects the callback; for example, offset 7
            // reads an int, an int and a string and calls onCompleteCheckStatus.
            switch (code - FIRST_CALL_TRANSACTION) {
                case 0:
                    // Java evaluates arguments left to right, so the reads consume the parcel in
                    // parameter order, and each readInt/readString sequence must match the
                    // sender's writes exactly.
                    onCompleteGetOneTimeTokenOIDC(data.readInt(), data.readString(), data.readString());
                    break;
                case 1:
                    onCompleteRequestOidcToken(data.readInt(), data.readString(), data.readString());
                    break;
                case 2:
                    onCompleteCheckAppRegistration(data.readInt(), data.readInt(), data.readString());
                    break;
                case 3:
                    onCompleteLogout(data.readInt(), data.readInt(), data.readString());
                    break;
                case 4:
                    onCompleteSetHasIdInduction(data.readInt(), data.readString());
                    break;
                case 5:
                    onCompleteUpdateExecutionIdInduction(data.readInt(), data.readInt(), data.readString());
                    break;
                case 6:
                    onCompleteGetToken(data.readInt(), data.readString(), data.readString());
                    break;
                case 7:
                    onCompleteCheckStatus(data.readInt(), data.readInt(), data.readString());
                    break;
                case 8:
                    onCompleteQueryStatus(data.readInt(), data.readInt(), data.readString());
                    break;
                case 9:
                    onCompleteUpdateStatus(data.readInt(), data.readInt(), data.readString());
                    break;
                case 10:
                    onCompleteRequest(data.readInt(), data.readString());
                    break;
                case 11:
                    onCompleteGetLocation(data.readInt(), data.readInt(), data.readString());
                    break;
                case 12:
                    onReceiveLocation(data.readInt(), data.readString());
                    break;
                case 13:
                    onCompleteGetCooperativeLinkingKey(data.readInt(), data.readInt(), data.readString());
                    break;
                case 14:
                    onCompleteGetAuthCode(data.readInt(), data.readInt(), data.readString());
                    break;
                case 15:
                    onCompleteGetAccessToken(data.readInt(), data.readString(), data.readString());
                    break;
                default:
                    break;
            }
            // Writes the no-exception header that a caller waiting for a reply reads back; the
            // callbacks return no values, so nothing follows it.
            if (reply != null) {
                reply.writeNoException();
            }
            // Every decoded code counts as handled, even when the subclass left the callback
            // empty.
            return true;
        }

        /**
         * Each default body ignores its result, so a subclass need only override the callbacks it
         * expects.
         */
        @Override
        public void onCompleteGetOneTimeTokenOIDC(int resultCode, String oneTimeToken, String sessionParam) {
        }

        @Override
        public void onCompleteRequestOidcToken(int resultCode, String oidcToken, String sessionParam) {
        }

        @Override
        public void onCompleteCheckAppRegistration(int resultCode, int result, String sessionParam) {
        }

        @Override
        public void onCompleteLogout(int resultCode, int result, String sessionParam) {
        }

        @Override
        public void onCompleteSetHasIdInduction(int resultCode, String sessionParam) {
        }

        @Override
        public void onCompleteUpdateExecutionIdInduction(int resultCode, int needExecute, String sessionParam) {
        }

        @Override
        public void onCompleteGetToken(int resultCode, String token, String sessionParam) {
        }

        @Override
        public void onCompleteCheckStatus(int resultCode, int detail, String data) {
        }

        @Override
        public void onCompleteQueryStatus(int resultCode, int detail, String data) {
        }

        @Override
        public void onCompleteUpdateStatus(int resultCode, int detail, String data) {
        }

        @Override
        public void onCompleteRequest(int resultCode, String data) {
        }

        @Override
        public void onCompleteGetLocation(int requestId, int resultCode, String location) {
        }

        @Override
        public void onReceiveLocation(int requestId, String location) {
        }

        @Override
        public void onCompleteGetCooperativeLinkingKey(int requestId, int resultCode, String cooperativeLinkingKey) {
        }

        @Override
        public void onCompleteGetAuthCode(int resultCode, int requestId, String authCode) {
        }

        @Override
        public void onCompleteGetAccessToken(int requestId, String authCode, String accessToken) {
        }
    }
}
