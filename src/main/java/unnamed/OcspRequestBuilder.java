/*
 * Builds OCSP requests from a list of certificate ids, with an optional requestor name and
 * extensions, and can sign them. build gives an unsigned request. buildSigned converts each entry
 * to a request node and wraps them in a TbsRequest. When a signer is given, it writes the DER
 * encoding of that TbsRequest to the signer and attaches the signature, the algorithm and any
 * certificate chain. Every failure surfaces as OCSPException.
 */
package unnamed;

import com.ixvano.android.ocsplib.bouncycastle.cert.ocsp.OCSPException;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Generator for OCSP Request objects.
 */
public class OcspRequestBuilder
{

    public List requests = new ArrayList();
    public RequestorName requestorName = null;
    public Extensions extensions = null;

    public OcspRequestBuilder addRequest(CertificateId certId)
    {
        // Entries added here never carry per-request extensions.
        this.requests.add(new RequestEntry(certId, null));
        return this;
    }

    public OcspRequestResult build() throws OCSPException
    {
        return buildSigned(null, null);
    }

    public final OcspRequestResult buildSigned(ContentSigner signer, CertHolder[] chain) throws OCSPException
    {
        Iterator it = requests.iterator();
        ASN1EncodableVector requestSequence = new ASN1EncodableVector();
        while (it.hasNext())
        {
            try
            {
                // The broad catch also wraps a ClassCastException from a non-RequestEntry element
                // in OCSPException.
                requestSequence.add(((RequestEntry) it.next()).toRequest());
            }
            catch (Exception e)
            {
                throw new OCSPException("exception creating Request", e);
            }
        }

        TbsRequest tbsReq = new TbsRequest(this.requestorName, new BerSequence(requestSequence), this.extensions);
        CompositeElement optionalSignature = null;
        if (signer != null)
        {
            // Checked only after all entries are converted, but before any signing work.
            if (this.requestorName == null)
            {
                throw new OCSPException("requestorName must be specified if request is signed.");
            }
            try
            {
                OutputStream sOut = signer.getOutputStream();
                sOut.write(tbsReq.getEncoded("DER"));
                // The signature is read only after the encoded bytes are written and the stream is
                // closed.
                sOut.close();
            }
            catch (Exception e)
            {
                throw new OCSPException("exception processing TBSRequest: " + e, e);
            }
            Signature2 sig = new Signature2(signer.getSignature());
            SignatureAlgorithm sigAlgId = signer.getAlgorithmIdentifier();

            // A null or empty chain uses the two-argument form, with no certificates attached.
            if (chain != null && chain.length > 0)
            {
                ASN1EncodableVector v = new ASN1EncodableVector();
                for (int i = 0; i != chain.length; i++)
                {
                    v.add(chain[i].toStructure());
                }
                optionalSignature = new CompositeElement(sigAlgId, sig, new BerSequence(v));
            } else
            {
                optionalSignature = new CompositeElement(sigAlgId, sig);
            }
        }
        return new OcspRequestResult(new OcspRequestWrapper(tbsReq, optionalSignature));
    }

    public class RequestEntry
    {
        public CertificateId certId;
        public Extensions singleExtensions;

        public RequestEntry(CertificateId certId, Extensions singleExtensions)
        {
            this.certId = certId;
            this.singleExtensions = singleExtensions;
        }

        public RequestNode toRequest()
        {
            return new RequestNode(this.certId.toStructure(), this.singleExtensions);
        }
    }
}
