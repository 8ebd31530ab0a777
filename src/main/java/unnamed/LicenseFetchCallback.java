/*
 * Receives the outcome of LicenseManager.fetchLicense: the stored licence, or onFailed when none
 * could be read.
 */
package unnamed;

import jp.co.ralbedor.android.cypherdrm.license.model.License;

public interface LicenseFetchCallback {
    void onLicense(License license);

    void onFailed();
}
