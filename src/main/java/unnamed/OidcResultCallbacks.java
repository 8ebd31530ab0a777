/*
 * Defines the callback interface for the ID app's OIDC check and token requests, and an abstract
 * stub that decodes binder transactions into calls on it, as OidcCallbacks.Stub does but with six
 * methods. A client subclasses OidcResultCallbackStub, overrides the results it waits for and
 * passes it to the service. Transaction offsets 0 to 5 follow the declared method order.
 */
package unnamed;

import android.os.Binder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callbacks of the ID app's OIDC check and token requests (DimOidcService checkOpenId, checkDAccountId, getAuthToken).
 */
public interface OidcResultCallbacks extends IInterface {
    void onCompleteCheckOpenIDOIDC(int resultCode, int checkResult, String sessionParam) throws RemoteException;

    void onCompleteCheckDAccountIDOIDC(int resultCode, int checkResult, String sessionParam) throws RemoteException;

    /**
     * Here checkResult comes before resultCode, the reverse of the two checks above; the stub
     * passes the first int in the parcel as checkResult.
     */
    void onCompleteCheckServiceOIDC(int checkResult, int resultCode, String sessionParam) throws RemoteException;

    void onCompleteGetAuthTokenOIDC(int resultCode, String authToken, String sessionParam) throws RemoteException;

    void onCompleteGetIdTokenOIDC(int resultCode, String idToken, String sessionParam) throws RemoteException;

    /**
     * Carries no session parameter: the parcel holds an int and one string.
     */
    void onCompleteGetIdToken(int resultCode, String idToken) throws RemoteException;

    /**
     * Receives the calls from the ID app; each one not overridden does nothing.
     */
    abstract class OidcResultCallbackStub extends Binder implements OidcResultCallbacks {
        /**
         * Attached in the constructor, returned for INTERFACE_TRANSACTION and enforced on each
         * callback code; it differs from OidcCallbacks.Stub's descriptor, so a parcel meant for
         * that interface is rejected here.
         */
        public static final String DESCRIPTOR = "com.ixvano.android.idmanager.IDimServiceAppOidcResultCallbacks";

        public OidcResultCallbackStub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Six callback codes: FIRST_CALL_TRANSACTION + 6 goes to Binder's own handling
            // instead.
            if (code < FIRST_CALL_TRANSACTION || code >= FIRST_CALL_TRANSACTION + 6) {
                return super.onTransact(code, data, reply, flags);
            }
            // A parcel whose interface token is not DESCRIPTOR throws SecurityException here.
            data.enforceInterface(DESCRIPTOR);
            // For example, offset 3 reads an int and two strings and calls
            // onCompleteGetAuthTokenOIDC.
            switch (code - FIRST_CALL_TRANSACTION) {
                case 0:
                    onCompleteCheckOpenIDOIDC(data.readInt(), data.readInt(), data.readString());
                    break;
                case 1:
                    onCompleteCheckDAccountIDOIDC(data.readInt(), data.readInt(), data.readString());
                    break;
                case 2:
                    onCompleteCheckServiceOIDC(data.readInt(), data.readInt(), data.readString());
                    break;
                case 3:
                    onCompleteGetAuthTokenOIDC(data.readInt(), data.readString(), data.readString());
                    break;
                case 4:
                    onCompleteGetIdTokenOIDC(data.readInt(), data.readString(), data.readString());
                    break;
                case 5:
                    onCompleteGetIdToken(data.readInt(), data.readString());
                    break;
                default:
                    break;
            }
            // The callbacks return nothing, so the reply holds only the no-exception header.
            if (reply != null) {
                reply.writeNoException();
            }
            return true;
        }

        @Override
        public void onCompleteCheckOpenIDOIDC(int resultCode, int checkResult, String sessionParam) {
        }

        @Override
        public void onCompleteCheckDAccountIDOIDC(int resultCode, int checkResult, String sessionParam) {
        }

        @Override
        public void onCompleteCheckServiceOIDC(int checkResult, int resultCode, String sessionParam) {
        }

        @Override
        public void onCompleteGetAuthTokenOIDC(int resultCode, String authToken, String sessionParam) {
        }

        @Override
        public void onCompleteGetIdTokenOIDC(int resultCode, String idToken, String sessionParam) {
        }

        @Override
        public void onCompleteGetIdToken(int resultCode, String idToken) {
        }
    }
}
