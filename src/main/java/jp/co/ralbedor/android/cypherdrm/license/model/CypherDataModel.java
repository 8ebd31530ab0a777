/*
 * Shared accessors for service, content, license and policy IDs and a file name, implemented by
 * Content and License.
 */
package jp.co.ralbedor.android.cypherdrm.license.model;

public interface CypherDataModel {
    String getContentId();

    String getFileName();

    String getLicenseId();

    String getPolicyId();

    String getServiceId();
}
