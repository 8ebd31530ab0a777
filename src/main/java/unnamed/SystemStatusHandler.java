/*
 * Fills one SystemStatusResponse as each reply element closes, choosing the setter by the
 * element's local name and passing the text gathered in buffer. Most fields are kept as text; only
 * description goes through parseInt and servertime through parseDate.
 */
package unnamed;

/**
 * Collects a status reply, with the server's signed public key, into a SystemStatusResponse.
 */
public class SystemStatusHandler extends XmlElementHandler {

    public SystemStatusHandler() {
        // The same response object receives every element this handler sees, so a second reply
        // through it would overwrite the first one's fields.
        value = new SystemStatusResponse();
    }

    @Override
    public void onElementEnd(String localName) {
        String s = buffer.toString();
        SystemStatusResponse r = (SystemStatusResponse) value;
        // Enclosing elements and unknown names fall to default and leave the response unchanged.
        switch (localName) {
            case "result": r.setResult(s); break;
            case "description": r.setDescription(parseInt(s)); break;
            case "servertime": r.setServerTime(parseDate(s)); break;
            case "serialnumber": r.setSerialNumber(s); break;
            case "issuer": r.setIssuer(s); break;
            case "subject": r.setSubject(s); break;
            case "publickey": r.setPublicKey(s); break;
            case "algorithm": r.setAlgorithm(s); break;
            case "notbefore": r.setNotBefore(s); break;
            case "notafter": r.setNotAfter(s); break;
            case "version": r.setVersion(s); break;
            case "keyusage": r.setKeyUsage(s); break;
            case "caname": r.setCaName(s); break;
            case "signature": r.setSignature(s); break;
            default: break;
        }
    }
}
