/*
 * Builds logging payloads from event numbers, categories, action data and optional detail strings,
 * and shortens exceptions to a short text. Each builder method creates a fresh builder, fills it,
 * then calls zzf to build the result. Any failure is logged under TAG and turned into a null
 * return, so callers must accept null instead of an exception.
 */
package unnamed;

import com.android.billingclient.api.a_2;
import com.google.android.gms.internal.play_billing.zzbf;
import com.google.android.gms.internal.play_billing.zze;
import com.google.android.gms.internal.play_billing.zzjx;
import com.google.android.gms.internal.play_billing.zzjz;
import com.google.android.gms.internal.play_billing.zzkb;
import com.google.android.gms.internal.play_billing.zzkd;
import com.google.android.gms.internal.play_billing.zzke;
import com.google.android.gms.internal.play_billing.zzki;

public abstract class BillingLogHelper {

    /**
     * Upper bound on the length of the text describeException returns.
     */
    private static final int MAX_ERROR_SIZE = 40;
    private static final String TAG = "BillingLogger";

    static {
        // Forces BillingLogInit to be initialized.
        int token = BillingLogInit.token;
    }

    public static zzkd createEventPayload(int event) {
        try {
            zzkb payload = zzkd.zzc();
            payload.zzn(event);
            return (zzkd) payload.zzf();
        } catch (Exception e) {
            zze.zzm(TAG, "Unable to create logging payload", e);
            return null;
        }
    }

    /**
     * Unlike createLogPayloadWithDetail, this catches only Exception, so an Error thrown while
     * building reaches the caller.
     */
    public static zzjz createLogPayload(int category, int eventName, a_2 actionData) {
        try {
            zzjx payload = zzjz.zzc();
            zzke details = zzki.zzc();
            details.zzn(actionData.b());
            details.zzm(actionData.a());
            details.zzo(category);
            payload.zza(details);
            payload.zzn(eventName);
            return (zzjz) payload.zzf();
        } catch (Exception e) {
            zze.zzm(TAG, "Unable to create logging payload", e);
            return null;
        }
    }

    public static zzjz createLogPayloadWithDetail(int category, int eventName, a_2 actionData, String detail) {
        try {
            zzke details = zzki.zzc();
            details.zzn(actionData.b());
            details.zzm(actionData.a());
            details.zzo(category);
            // A null detail leaves the details field unset instead of passing null to zza.
            if (detail != null) {
                details.zza(detail);
            }
            zzjx payload = zzjz.zzc();
            payload.zza(details);
            payload.zzn(eventName);
            return (zzjz) payload.zzf();
        } catch (Throwable e) {
            zze.zzm(TAG, "Unable to create logging payload", e);
            return null;
        }
    }

    public static String describeException(Exception exception) {
        if (exception == null) {
            return null;
        }
        try {
            String exceptionName = exception.getClass().getSimpleName();
            String exceptionMessage = zzbf.zzb(exception.getMessage());
            // The text is the simple class name, a colon, then the message as returned by
            // zzbf.zzb.
            String msg = exceptionName + ":" + exceptionMessage;
            int logLevel = zze.zza;
            // Example: an IllegalStateException gives the 22-character prefix
            // "IllegalStateException:", which leaves 18 characters of message before the cut at
            // 40.
            return msg.length() > MAX_ERROR_SIZE ? msg.substring(0, MAX_ERROR_SIZE) : msg;
        } catch (Throwable err) {
            zze.zzm(TAG, "Unable to get truncated exception info", err);
            return null;
        }
    }
}
