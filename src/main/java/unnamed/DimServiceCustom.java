/*
 * Client side of a Binder interface with a single remote call, execute, which takes a flag, five
 * strings and a callback and returns an int. Stub.asInterface turns a raw IBinder into a
 * DimServiceCustom, handing back the in-process object when one is registered under the descriptor
 * and otherwise wrapping the binder in Proxy2. Proxy2 marshals the arguments into a Parcel, sends
 * transaction 1 and unpacks the reply.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface DimServiceCustom extends IInterface {
	public int execute(int flg, 
			             String username, 
			             String password, 
			             String public_key, 
			             String challenge_uri, 
			             String challenge, 
			             DimServiceCallbacks callback)
	    throws RemoteException;
	
	public static abstract class Stub extends Binder implements DimServiceCustom {

		
		public static DimServiceCustom asInterface(android.os.IBinder obj){
            if (obj==null){
                return null;
            }
            // The descriptor here must match the interface token written in Proxy2.execute.
            android.os.IInterface iin = obj.queryLocalInterface("com.ixvano.android.idmanager.IDimServiceAppServiceCustom");
            if (((iin!=null)&&(iin instanceof DimServiceCustom))){
                return (DimServiceCustom)iin;
            }
            // A fresh proxy is built on every call rather than cached.
            return new Stub.Proxy2(obj);
        }
		
		public static class Proxy2 implements DimServiceCustom {
            public android.os.IBinder remote;
            public Proxy2(android.os.IBinder remote){
                this.remote=remote;
            }
            public android.os.IBinder asBinder(){
                return this.remote;
            }
            public int execute(int flg,
            		             String username, 
            		             String password, 
            		             String public_key,
                                 String challenge_uri,
                                 String challenge,
                                 DimServiceCallbacks callback) 
            throws android.os.RemoteException {
                android.os.Parcel _data=android.os.Parcel.obtain();
                android.os.Parcel _reply=android.os.Parcel.obtain();
                int _result ;
                try {
                    _data.writeInterfaceToken("com.ixvano.android.idmanager.IDimServiceAppServiceCustom");
                    // This write order is the wire format, so the receiver must read one int, five
                    // strings and a binder in the same order.
                    _data.writeInt(flg); 
                    _data.writeString(username);
                    _data.writeString(password);
                    _data.writeString(public_key);
                    _data.writeString(challenge_uri);
                    _data.writeString(challenge);
                    _data.writeStrongInterface(callback);
                    // Flags 0 make this a blocking call that waits for the reply.
                    remote.transact(1, _data, _reply, 0);
                    // Rethrows any exception reported by the remote side before the result is
                    // read.
                    _reply.readException();
                    _result=_reply.readInt();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
	}
}
