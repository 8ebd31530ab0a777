/*
 * Declares callbacks for verification results, integer status codes, URLs, and two
 * interrupted-subscription outcomes carrying error info or a URL.
 */
package unnamed;

import java.net.URL;

public interface PaymentCallbacks {
    void onVerifyResult(ErrorInfo errorInfo);

    void onStatus(int error);

    void onUrl(URL url);
    void interruptSubscriptionErrorReceiptVerify(ErrorInfo errorInfo);

    void interruptSubscriptionSuccessPayment(URL url);
}
