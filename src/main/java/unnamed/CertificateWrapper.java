/*
 * Wraps a TbsCertificate and converts its id, key data and validity dates into CertificateId,
 * PublicKeyInfo and Date values on each call.
 */
package unnamed;

import java.util.Date;

public class CertificateWrapper
{
    public Extensions issuer;

    public TbsCertificate certificate;

    public CertificateWrapper(TbsCertificate certificate)
    {
        this.certificate = certificate;
        this.issuer = certificate.getExtensions();
    }

    public CertificateId getSerialNumber()
    {
        return new CertificateId(this.certificate.getId());
    }

    public PublicKeyInfo getPublicKeyInfo()
    {
        KeyData info = certificate.getKeyData();

        // Key type 0 gives null; type 1 is parsed from the value as a TwoPartSequence; any other
        // type gives a NoKeyInfo.
        if (info.getType() == 0) {
            return null;
        } else if (info.getType() == 1) {
            return new SingleKeyInfo(
                    TwoPartSequence.getInstance(info.getValue()));
        } else {
            return new NoKeyInfo();
        }
    }

    public Date getNotBefore()
    {
        // A missing start date yields null, whereas getNotAfter passes its value to the converter
        // unchecked.
        if (certificate.getNotBefore() == null) {
            return null;
        } else {
            return DateConverter.toDate(
                    certificate.getNotBefore());
        }
    }

    public Date getNotAfter()
    {
        return DateConverter.toDate(certificate.getNotAfter());
    }

}
