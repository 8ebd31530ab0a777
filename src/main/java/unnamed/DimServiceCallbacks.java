/*
 * Declares the ten result callbacks that the ID app's account service sends back over Binder, and
 * a Stub that receives them. onTransact checks the interface token and maps the codes
 * FIRST_CALL_TRANSACTION to FIRST_CALL_TRANSACTION + 9, in declaration order, onto the callbacks.
 * It then reads each argument from the Parcel in the listed order and dispatches the call. Every
 * callback in the Stub does nothing by default, so a subclass overrides only the results it waits
 * for.
 */
package unnamed;

import android.os.Binder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callbacks of the ID app's account service (IdServiceInterface, DimServiceCustom).
 */
public interface DimServiceCallbacks extends IInterface {
    void onCompleteCheckService(int requestId, int resultCode, String cooperativeServiceId, String userId) throws RemoteException;

    void onCompleteRegistService(int requestId, int result) throws RemoteException;

    void onCompleteGetAccountInfo(int requestId, int resultCode, String numberingLoginId, boolean isNetworkServiceProvided, boolean isOneIdLinked, boolean isUseL1fol) throws RemoteException;

    /**
     * Unlike the callbacks above, this one and the next three carry no requestId. Their first two
     * ints are resultCode and subCode.
     */
    void onCompleteAuthCode(int resultCode, int subCode, String authCode, boolean first, boolean second, boolean third) throws RemoteException;

    void onCompleteExecute(int resultCode, int subCode, String serviceKey, String otp, String transId) throws RemoteException;

    void onCompleteGetRpCookie(int resultCode, int subCode, String transId, String cookie, String udid) throws RemoteException;

    void onCompleteSetDacAuth(int resultCode, int subCode, String otp, String transId, String url) throws RemoteException;

    void onCompleteGetServiceData(int requestId, int resultCode, String cooperativeServiceId, String userId, String dataBase64Encoded) throws RemoteException;

    void onCompleteGetSignedData(int requestId, int result, String tid, String dataBase64, String mac) throws RemoteException;

    void onCompleteInitTransaction(int requestId, int result, String transactionId, String initResultBase64, String dataBase64) throws RemoteException;

    /**
     * Receives the calls from the ID app; each one not overridden does nothing.
     */
    abstract class Stub extends Binder implements DimServiceCallbacks {
        /**
         * Must match the token the sender writes into each Parcel, because enforceInterface
         * rejects a call whose interface token differs.
         */
        public static final String DESCRIPTOR = "com.ixvano.android.idmanager.IDimServiceAppCallbacks";

        public Stub() {
            // Registers this object under DESCRIPTOR, so a same-process queryLocalInterface with
            // that descriptor returns this Stub itself.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public android.os.IBinder asBinder() {
            // The Stub is itself the Binder, so it is what gets passed to the service.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Answers the platform's descriptor query, which lets a caller check which interface
            // this binder implements.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Only ten codes are handled here. Any other code goes to Binder's default handling.
            if (code < FIRST_CALL_TRANSACTION || code >= FIRST_CALL_TRANSACTION + 10) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            // The offset from FIRST_CALL_TRANSACTION picks the callback. For example, offset 2
            // reads int, int, string and three ints and calls onCompleteGetAccountInfo. The reads
            // must follow the sender's write order exactly, or every later value is misread.
            switch (code - FIRST_CALL_TRANSACTION) {
                case 0:
                    onCompleteCheckService(data.readInt(), data.readInt(), data.readString(), data.readString());
                    break;
                case 1:
                    onCompleteRegistService(data.readInt(), data.readInt());
                    break;
                case 2:
                    // Booleans travel as ints: any nonzero value is true, so 1 gives true and 0
                    // gives false.
                    onCompleteGetAccountInfo(data.readInt(), data.readInt(), data.readString(), data.readInt() != 0, data.readInt() != 0, data.readInt() != 0);
                    break;
                case 3:
                    onCompleteAuthCode(data.readInt(), data.readInt(), data.readString(), data.readInt() != 0, data.readInt() != 0, data.readInt() != 0);
                    break;
                case 4:
                    onCompleteExecute(data.readInt(), data.readInt(), data.readString(), data.readString(), data.readString());
                    break;
                case 5:
                    onCompleteGetRpCookie(data.readInt(), data.readInt(), data.readString(), data.readString(), data.readString());
                    break;
                case 6:
                    onCompleteSetDacAuth(data.readInt(), data.readInt(), data.readString(), data.readString(), data.readString());
                    break;
                case 7:
                    onCompleteGetServiceData(data.readInt(), data.readInt(), data.readString(), data.readString(), data.readString());
                    break;
                case 8:
                    onCompleteGetSignedData(data.readInt(), data.readInt(), data.readString(), data.readString(), data.readString());
                    break;
                case 9:
                    onCompleteInitTransaction(data.readInt(), data.readInt(), data.readString(), data.readString(), data.readString());
                    break;
                default:
                    break;
            }
            // The no-exception header is written only when a reply Parcel is given. The callbacks
            // return nothing, so the reply carries no other data.
            if (reply != null) {
                reply.writeNoException();
            }
            // Every code in the handled range is reported as consumed, whether or not the subclass
            // overrides the matching callback.
            return true;
        }

        @Override
        public void onCompleteCheckService(int requestId, int resultCode, String cooperativeServiceId, String userId) {
        }

        @Override
        public void onCompleteRegistService(int requestId, int result) {
        }

        @Override
        public void onCompleteGetAccountInfo(int requestId, int resultCode, String numberingLoginId, boolean isNetworkServiceProvided, boolean isOneIdLinked, boolean isUseL1fol) {
        }

        @Override
        public void onCompleteAuthCode(int resultCode, int subCode, String authCode, boolean first, boolean second, boolean third) {
        }

        @Override
        public void onCompleteExecute(int resultCode, int subCode, String serviceKey, String otp, String transId) {
        }

        @Override
        public void onCompleteGetRpCookie(int resultCode, int subCode, String transId, String cookie, String udid) {
        }

        @Override
        public void onCompleteSetDacAuth(int resultCode, int subCode, String otp, String transId, String url) {
        }

        @Override
        public void onCompleteGetServiceData(int requestId, int resultCode, String cooperativeServiceId, String userId, String dataBase64Encoded) {
        }

        @Override
        public void onCompleteGetSignedData(int requestId, int result, String tid, String dataBase64, String mac) {
        }

        @Override
        public void onCompleteInitTransaction(int requestId, int result, String transactionId, String initResultBase64, String dataBase64) {
        }
    }
}
