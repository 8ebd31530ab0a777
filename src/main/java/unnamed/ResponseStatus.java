/*
 * Holds one server reply: status, code, message and server time, plus an encrypted body given as
 * key and content. decryptAndParse decrypts that body with a caller key and feeds the XML to a SAX
 * handler, while setBody parses a plain body. Display fields (title, text, flags and so on) are
 * forwarded to an InfoBuilder, and getInfo builds the result from it. Several accessors are
 * aliases over the same fields: status, result; code, statusCode, description; key, iv; content,
 * encryptedData.
 */
package unnamed;

import app.error.AppRuntimeException;
import java.io.ByteArrayInputStream;
import java.util.Date;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class ResponseStatus {

    public String message;
    public int code;

    public String key;
    public String content;

    /**
     * Shared with the caller when passed to the second constructor, so later setters also change
     * that builder.
     */
    public InfoBuilder store;

    public ResponseStatus () {
        store = new InfoBuilder();
    }

    public ResponseStatus (InfoBuilder options) {
        store = options;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getCode(){
        return code;
    }

    public void decryptAndParse(final XmlElementHandler handler, final byte[] identifyKey) {
        // Decryption needs both parts, so until both setters have run the call does nothing.
        if (this.key == null || this.content == null) return;

        final CoreDecryptor coreDecrypt = new CoreDecryptor();

        // A one-element array acts as an out parameter: decrypt writes the plain XML into slot 0,
        // and a slot still null afterwards means failure.
        final String[] decryptoCoreXml = new String[]{null};
        coreDecrypt.decrypt(this.content, identifyKey, this.key, decryptoCoreXml);

        if (decryptoCoreXml[0] == null) {
            throw new AppRuntimeException("decryptoCoreXml is null.");
        }
        // A positive code means the body is only logged, not parsed, so the handler receives no
        // events.
        if (this.getCode() > 0) {
            DrmLog.debugWithTag("CypherResponseEnvelope", decryptoCoreXml[0]);
        } else {
            try {
                XMLReader xmlReader = XMLReaderFactory.createXMLReader();
                // External general and parameter entities are turned off, so the parser does not
                // fetch or include outside content named in the XML.
                xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                xmlReader.setContentHandler(handler);
                // The text is re-encoded as UTF-8 bytes, so the parser reads it as UTF-8.
                xmlReader.parse(
                        new InputSource(new ByteArrayInputStream(decryptoCoreXml[0].getBytes("utf-8")))
                );
            } catch (Exception e) {
                throw new AppRuntimeException("parse error occured in parseCore", e);
            }
        }

        // Content is cleared after a successful run, so a second call returns early until new data
        // is set; if decryption or parsing throws, content is kept.
        this.content = null;
        return;
    }

    public void setMessage(final String message) {
        this.message = message;
    }

    public String getMessage() {
        return this.message;
    }

    public void setContent(final String content) {
        this.content = content;
    }

    public void setKey(final String key) {
        this.key = key;
    }

    public void setFlags (final int flags) {
        store.setFlags(flags);
    }

    public void setRetries (final int retries) {
        store.setRetries(retries);
    }

    public void setDate (final Date date) {
        store.setDate(date);
    }

    public void setTitle(final String title) {
        store.setTitle(title);
    }

    public void setLabel (final String label) {
        store.setLabel(label);
    }

    public void setSubtitle(final String subtitle) {
        store.setSubtitle(subtitle);
    }

    public void setText (final String text) {
        store.setText(text);
    }

    public void setDescription (final String description) {
        store.setDescription(description);
    }

    public Info getInfo () {
        return store.build();
    }

    /** "ok" or "error", as the server's result element gives it. */
    public String status;
    public Date serverTime;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /** The server's status code; the same value as getCode. */
    public int getStatusCode() {
        return code;
    }

    public void setStatusCode(int statusCode) {
        this.code = statusCode;
    }

    public void setErrorMessage(String errorMessage) {
        this.message = errorMessage;
    }

    /** The result element of a reply: the same value as getStatus. */
    public String getResult() {
        return status;
    }

    public void setResult(String result) {
        this.status = result;
    }

    /** The description element of a reply: the server's status code. */
    public int getDescription() {
        return code;
    }

    /**
     * Unlike setDescription(String), which goes to the builder, this int overload overwrites code.
     */
    public void setDescription(int description) {
        this.code = description;
    }

    /**
     * Stores the iv as key, the value decryptAndParse passes to the decryptor.
     */
    public void setIv(String iv) {
        setKey(iv);
    }

    public void setEncryptedData(String encryptedData) {
        setContent(encryptedData);
    }

    public Date getServerTime() {
        return serverTime;
    }

    public void setServerTime(Date serverTime) {
        this.serverTime = serverTime;
    }

    /** Decrypts the encrypted part once both iv and data are in, and feeds it to handler. */
    public void decrypt(XmlElementHandler handler, byte[] identifyKey) {
        decryptAndParse(handler, identifyKey);
    }

    /** Parses a plain (not encrypted) XML body into handler. */
    public void setBody(XmlElementHandler handler, byte[] body) {
        // Parses with the same entity settings as decryptAndParse, and wraps any failure in
        // AppRuntimeException.
        try {
            XMLReader xmlReader = XMLReaderFactory.createXMLReader();
            xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            xmlReader.setContentHandler(handler);
            xmlReader.parse(new InputSource(new ByteArrayInputStream(body)));
        } catch (Exception e) {
            throw new AppRuntimeException("parse error occured in setBody", e);
        }
    }
}
