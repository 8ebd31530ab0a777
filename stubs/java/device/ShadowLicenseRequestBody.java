// Stand-in for the one native member of the vendor's library behind CypherDRM's LicenseRequestBody,
// which the host lacks (the call fails with UnsatisfiedLinkError): getExtraModel, which the issue
// request's user agent passes the model line through. What the vendor adds is not in the tree, so
// this gives the model line back as it is. It is a Robolectric shadow, registered for the host in
// src/test/resources/robolectric.properties beside ShadowCryptoJni.
package device;

import jp.co.ralbedor.android.cypherdrm.license.serverCommunication.request.LicenseRequestBody;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LicenseRequestBody.class)
public class ShadowLicenseRequestBody {
    @Implementation
    protected String getExtraModel(String model) {
        return model;
    }
}
