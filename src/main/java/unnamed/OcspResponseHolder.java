/*
 * Wraps a BasicOcspResponse and, at construction, reads its TBS response data and the Extensions
 * built from that data's extras. The certificate and single-response getters turn ASN.1 sequences
 * into new wrapper arrays. verifySignature streams the DER-encoded TBS data into a sink from the
 * given provider and checks the stored signature bytes. Equality and hashing use the wrapped
 * response only.
 */
package unnamed;

import com.ixvano.android.ocsplib.bouncycastle.cert.ocsp.OCSPException;

import java.io.OutputStream;

public class OcspResponseHolder {
    public BasicOcspResponse response;
    public ExtensionsHolder responseData;
    public Extensions responderId;

    /**
     * Calls getTbsResponseData twice, once for each field; the argument must not be null.
     */
    public OcspResponseHolder(BasicOcspResponse basicOCSPResponse) {
        this.response = basicOCSPResponse;
        this.responseData = basicOCSPResponse.getTbsResponseData();
        this.responderId = Extensions.getInstance(this.response.getTbsResponseData().getExtras());
    }

    public CertHolder[] getCertificates() {
        CertHolder[] certHolderArr;
        // With no certificate sequence, the method returns the static
        // DateConverter.EMPTY_CERT_HOLDERS array itself, the same instance on every such call.
        if (this.response.getCerts() != null) {
            ASN1Sequence certs = this.response.getCerts();
            if (certs != null) {
                certHolderArr = new CertHolder[certs.size()];
                for (int i = 0; i != certHolderArr.length; i++) {
                    certHolderArr[i] = new CertHolder(ParsedCertificate.getInstance(certs.getObjectAt(i)));
                }
            } else {
                certHolderArr = DateConverter.EMPTY_CERT_HOLDERS;
            }
        } else {
            certHolderArr = DateConverter.EMPTY_CERT_HOLDERS;
        }
        return certHolderArr;
    }

    public CertificateWrapper[] getSingleResponses() {
        // The payload is used without a null check; each element becomes a CertificateWrapper in
        // sequence order.
        ASN1Sequence responses = this.responseData.getPayload();
        CertificateWrapper[] singleResps = new CertificateWrapper[responses.size()];
        for (int i = 0; i != singleResps.length; i++) {
            singleResps[i] = new CertificateWrapper(TbsCertificate.getInstance(responses.getObjectAt(i)));
        }
        return singleResps;
    }

    public byte[] getSignature() {
        return this.response.getSignature().getOctets();
    }

    /**
     * Order matters: the TBS bytes are written and the stream closed before sig.write checks the
     * signature. Any exception along the way, including a failed DER encoding, is rethrown as
     * OCSPException with the cause kept.
     */
    public boolean verifySignature(VerifierProvider hdr) throws OCSPException {
        try {
            StreamSink sig = hdr.get(this.response.getSignatureAlgorithm());
            OutputStream sOut = sig.getOutputStream();
            sOut.write(this.response.getTbsResponseData().getEncoded("DER"));
            sOut.close();
            return sig.write(getSignature());
        } catch (Exception e) {
            throw new OCSPException("exception processing sig: " + e, e);
        }
    }

    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof OcspResponseHolder)) {
            return false;
        }
        OcspResponseHolder basicOcspResp = (OcspResponseHolder) o;
        return this.response.equals(basicOcspResp.response);
    }

    public int hashCode() {
        return this.response.hashCode();
    }
}
