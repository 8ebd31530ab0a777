/*
 * Keeps one shared bridge per process, holding the application context and an identity callback,
 * and handles identity-related broadcast intents. Of the callback's handlers, only
 * onCompleteIdentityVerification does any work: it logs entry and exit under TAG and runs the
 * status through mapErrorCode. onReceive reads the intent's action, normalizes certain extras for
 * two actions, and finally clears the action.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import java.util.concurrent.atomic.AtomicReference;

public class IdAppServiceBridge {

    public static final String TAG = "TV";

    /**
     * Holds the single instance, which is set once by compareAndSet in getInstance.
     */
    public static final AtomicReference<IdAppServiceBridge> INSTANCE = new AtomicReference<>();

    public IdentityCallback onCompleteIdentityVerification = new IdentityCallback.Base() {

        @Override
        public void onError(int orderNumber, int status, String errCode) {
        }

        @Override
        public void onStatusChanged(int orderNumber, int status) {
        }

        @Override
        public void onCompleteIdentityVerification(int orderNumber, int status, String secretKey, String deviceToken, String message) {
            // Only orderNumber, status and message are passed to the log; secretKey and
            // deviceToken are not.
            AppLogger.methodStart(TAG, "onCompleteIdentityVerification", null, orderNumber, status, message);
            IdAppServiceBridge.this.mapErrorCode(status);
            AppLogger.methodEnd(TAG, "onCompleteIdentityVerification", null);
        }

        @Override
        public void onCodeRegistrationResult(int orderNumber, int regStatus, String deviceToken, String regCode, String messages) {
        }

        @Override
        public void onRegistrationResult(int orderNumber, int regStatus, String deviceToken, String messages) {
        }

        @Override
        public void onCheckResult(int orderNumber, int errorCode, String errorMessage, boolean automatic, boolean root, boolean secure) {
        }

        @Override
        public void onKeyRegistrationResult(int orderNumber, int regStatus, String deviceToken, String secretKey, String messages) {
        }
    };
    public Context context;

    public IdAppServiceBridge(Context context) {
        this.context = context;
    }

    /**
     * If two threads race, the one whose compareAndSet fails discards its bridge and returns the
     * winner's, so every caller gets the same object.
     */
    public static IdAppServiceBridge getInstance(Context context) {

        IdAppServiceBridge instance = INSTANCE.get();
        if (instance == null) {
            // Storing the application context keeps the singleton from holding the possibly
            // shorter-lived context passed in.
            instance = new IdAppServiceBridge(context.getApplicationContext());
            if (!INSTANCE.compareAndSet(null, instance)) {
                instance = INSTANCE.get();
            }
        }
        return instance;
    }

    /**
     * Checks for the instance without creating it.
     */
    public static boolean isInstanceCreated() {
        return INSTANCE.get() != null;
    }

    /**
     * Maps status values to negative result codes; for example, -10 gives -4010, -2 gives -12007,
     * 0 stays 0, and -13 or any unlisted value gives -12008.
     */
    public int mapErrorCode(int errorCode) {
        switch (errorCode) {
            case -2:
                return -12007;
            case -3:
                return -12006;
            case -4:
                return -12004;
            case -5:
                return -12003;
            case -10:
                return -4010;
            case -11:
                return -12002;
            case -12:
                return -12001;
            case -13:
            default:
                return -12008;
            case -14:
                return -12005;
            case 0:
                return 0;
        }
    }

    public void onReceive(Intent intent) {

        // action取得
        String action = intent.getAction();

        AppLogger.debug("IdAppServiceBridge.onReceive(%s) action=%s", new Object[]{intent, action});

        IdEvents.EventType eventId = IdEvents.EventType.DOCOMOID_AUTHENTICATED;

        // The intent must carry an action, since a switch on a null String throws
        // NullPointerException.
        switch(action) {

            case "com.ixvano.android.idmanager.action.DOCOMOID_AUTHENTICATED":
                eventId = IdEvents.EventType.DOCOMOID_AUTHENTICATED;
                break;

            case "com.ixvano.android.idmanager.action.DOCOMOID_SET_DEFAULT":
                eventId = IdEvents.EventType.DOCOMOID_AUTHENTICATED;
                // -1 stands for absent; a value of 0 or 1 is removed and put back unchanged, while
                // any other present value is removed and not restored.
                int flag = intent.getIntExtra("CALLER_FLAG", -1);

                if (flag != -1) {
                    intent.removeExtra("CALLER_FLAG");
                    if ( flag == 1 ) {
                        intent.putExtra( "CALLER_FLAG", 1 );
                    } else if ( flag == 0 ) {
                        intent.putExtra( "CALLER_FLAG", 0 );
                    }
                }

                break;

            case "com.ixvano.android.idmanager.action.DOCOMOID_LINKED_LINE":
                eventId = IdEvents.EventType.DOCOMOID_AUTHENTICATED;
                break;

            case "com.ixvano.android.idmanager.action.DOCOMOID_REMOVED":
                eventId = IdEvents.EventType.DOCOMOID_AUTHENTICATED;
                break;

            case "com.ixvano.android.idmanager.action.DOCOMOID_INVALIDATE":
                eventId = IdEvents.EventType.DOCOMOID_AUTHENTICATED;
                break;

            case "com.ixvano.android.idmanager.action.SERVICEAPP_REMOVED":
                eventId = IdEvents.EventType.DOCOMOID_AUTHENTICATED;
                // Same handling as CALLER_FLAG above: 0 or 1 survive, and other present values are
                // dropped.
                int flagReason = intent.getIntExtra("REASON", -1);

                if (flagReason != -1) {
                    intent.removeExtra("REASON");
                    if ( flagReason == 0 ) {
                        intent.putExtra( "REASON", 0 );
                    } else if ( flagReason == 1 ) {
                        intent.putExtra( "REASON", 1 );
                    }
                }

                break;

            default:
                break;
        }
        // After this the intent has no action, so handing it to onReceive again would throw at the
        // switch.
        intent.setAction(null);
    }

    public interface Listener {

    }
}
