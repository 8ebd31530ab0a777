/*
 * onElementEnd reads the closed element's text from buffer and stores each known element into the
 * response made by the constructor; description is parsed as a number, and other element names are
 * ignored.
 */
package unnamed;

/**
 * Collects an auth-URL reply into an AuthDataResponse; its encrypted part is decrypted with the
 * device id.
 */
public class AuthDataHandler extends XmlElementHandler {
    public final byte[] requestData;

    public AuthDataHandler(byte[] requestData) {
        this.requestData = requestData;
        value = new AuthDataResponse();
    }

    @Override
    public void onElementEnd(String localName) {
        String s = buffer.toString();
        AuthDataResponse response = (AuthDataResponse) value;
        if (localName.equals("result")) {
            response.setResult(s);
        } else if (localName.equals("description")) {
            response.setDescription(parseInt(s));
        } else if (localName.equals("authdata")) {
            response.setAuthData(s);
        } else if (localName.equals("iv")) {
            response.setIv(s);
            // Decryption is tried after both iv and encrypteddata, so whichever of the two closes
            // later finds the other already stored, whatever their order in the reply.
            response.decrypt(this, requestData);
        } else if (localName.equals("encrypteddata")) {
            response.setEncryptedData(s);
            response.decrypt(this, requestData);
        }
    }
}
