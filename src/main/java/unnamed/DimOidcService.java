/*
 * Binder contract with six synchronous calls, each sending string arguments plus a callback binder
 * and returning an int. Stub.asInterface turns an IBinder into a DimOidcService, handing back the
 * in-process object when one is registered under the descriptor and otherwise wrapping the binder
 * in Proxy2. Each Proxy2 method writes its arguments into a Parcel in a fixed order, makes a
 * blocking transact with its own code, rethrows any exception the remote side wrote and returns
 * the int from the reply.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Each method returns the int the remote side writes into the reply; the callbacks object travels
 * as a binder reference, so the remote side can reach it after the call returns.
 */
public interface DimOidcService extends IInterface {
    public int requestAuthCode(String clientId, String scope, OidcCallbacks callbacks)
            throws RemoteException;

    public int requestOidcToken(int type, String nonce, OidcCallbacks callbacks) throws
            RemoteException;

    public int checkAppRegistration(String pkg, OidcCallbacks callbacks) throws RemoteException;

    public int checkOpenId(String serviceKey, String openId, String sessionParam, OidcResultCallbacks callbacks)
            throws RemoteException;

    public int checkDAccountId(String serviceKey, String dAccountId, String sessionParam,
                               OidcResultCallbacks callbacks) throws RemoteException;

    public int getAuthToken(String serviceKey, String sessionParam, OidcResultCallbacks callbacks)
            throws RemoteException;

    public static abstract class Stub extends Binder implements DimOidcService {

        /**
         * A null binder yields null. queryLocalInterface gives the in-process object only when
         * this binder was registered locally with the descriptor; if it is absent or of another
         * type, calls go across the binder through Proxy2.
         */
        public static DimOidcService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj
                    .queryLocalInterface("com.ixvano.android.idmanager.IDimServiceAppOIDCService");
            if (iin == null || !(iin instanceof DimOidcService)) {
                return new Proxy2(obj);
            }
            return (DimOidcService) iin;
        }

        public static class Proxy2 implements DimOidcService {
            public IBinder remote = null;

            public Proxy2(IBinder obj) {
                remote = obj;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public int requestOidcToken(int type, String nonce, OidcCallbacks callbacks)
                    throws RemoteException {
                // Both parcels come from the pool and are recycled in finally, so they go back
                // even when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    // The descriptor goes first and the arguments follow in this exact order
                    // (type, nonce, callbacks), which the receiving side must read in the same
                    // order.
                    _data.writeInterfaceToken("com.ixvano.android.idmanager.IDimServiceAppOIDCService");
                    _data.writeInt(type);
                    _data.writeString(nonce);
                    _data.writeStrongInterface(callbacks);
                    // Code 6 with flags 0 is a blocking two-way call, so the reply is read only
                    // after the remote method has returned.
                    remote.transact(6, _data, _reply, 0);
                    // Rethrows an exception written by the remote side; otherwise the int result
                    // is the next value in the reply.
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int requestAuthCode(String clientId,
                                       String clientSecret,
                                       OidcCallbacks callbacks)
                    throws RemoteException {

                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.ixvano.android.idmanager.IDimServiceAppOIDCService");
                    _data.writeString(clientId);
                    _data.writeString(clientSecret);
                    _data.writeStrongInterface(callbacks);
                    // Code 2; the order is clientId, then the second string, then callbacks.
                    remote.transact(2, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int checkAppRegistration(String pkg, OidcCallbacks callbacks)
                    throws RemoteException {

                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.ixvano.android.idmanager.IDimServiceAppOIDCService");
                    _data.writeString(pkg);
                    _data.writeStrongInterface(callbacks);
                    remote.transact(5, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int checkOpenId(String serviceKey, String openId, String sessionParam,
                                   OidcResultCallbacks callbacks) throws RemoteException {
                // Codes 3 and 4 share one layout, so both delegate to transactCheck with the
                // checked id in the value slot.
                return transactCheck(3, serviceKey, openId, sessionParam, callbacks);
            }

            @Override
            public int checkDAccountId(String serviceKey, String dAccountId, String sessionParam,
                                       OidcResultCallbacks callbacks) throws RemoteException {
                return transactCheck(4, serviceKey, dAccountId, sessionParam, callbacks);
            }

            @Override
            public int getAuthToken(String serviceKey, String sessionParam, OidcResultCallbacks callbacks)
                    throws RemoteException {
                return transactCheck(7, serviceKey, null, sessionParam, callbacks);
            }

            /** Sends the service key, the value to check (absent for the auth token call) and the session. */
            private int transactCheck(int code, String serviceKey, String value, String sessionParam,
                                      OidcResultCallbacks callbacks) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.ixvano.android.idmanager.IDimServiceAppOIDCService");
                    _data.writeString(serviceKey);
                    // Only code 7 omits the value. For checkOpenId the request is descriptor,
                    // serviceKey, openId, sessionParam, callbacks; for getAuthToken it is
                    // descriptor, serviceKey, sessionParam, callbacks, so writing the null value
                    // there would shift sessionParam into the wrong position.
                    if (code != 7) {
                        _data.writeString(value);
                    }
                    _data.writeString(sessionParam);
                    _data.writeStrongInterface(callbacks);
                    remote.transact(code, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
