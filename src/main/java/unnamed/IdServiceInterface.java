package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the ID app's account service. The result arrives later through the
 * DimServiceCallbacks; the returned int only says whether the request was accepted (0).
 */
public interface IdServiceInterface extends IInterface {
    int checkService(int flg, String serviceKey, DimServiceCallbacks callback) throws RemoteException;

    abstract class Stub extends Binder implements IdServiceInterface {

        /**
         * A null binder gives null; a local binder that implements this interface is returned as
         * it is; any other binder is wrapped in a proxy.
         */
        public static IdServiceInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.ixvano.android.idmanager.IDimServiceAppService");
            if (iin instanceof IdServiceInterface) {
                return (IdServiceInterface) iin;
            }
            return new Proxy2(obj);
        }

        public static class Proxy2 implements IdServiceInterface {
            public final IBinder remote;

            public Proxy2(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public int checkService(int flg, String serviceKey, DimServiceCallbacks callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.ixvano.android.idmanager.IDimServiceAppService");
                    data.writeInt(flg);
                    data.writeString(serviceKey);
                    data.writeStrongInterface(callback);
                    remote.transact(1, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
