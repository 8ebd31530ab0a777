/*
 * Holds a response's status code, MIME type and raw body bytes, along with the encoding used to
 * turn the body into text, which defaults to UTF-8.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ResponseData
{
    public byte[] data;
    public String encoding;
    public String mimeType;
    public int statusCode;
    
    public ResponseData() {
        this.encoding = "UTF-8";
    }
    
    public String getMimeType() {
        return this.mimeType;
    }
    
    public byte[] getDataBytes() {
        return this.data;
    }
    
    public int getStatusCode() {
        return this.statusCode;
    }
    
    /**
     * A null stream leaves any earlier body in place. Otherwise the stream is drained in 4096-byte
     * chunks until read returns -1, and the collected bytes replace data; the stream is not closed
     * here.
     */
    public void readData(final InputStream in) throws IOException {
        if (in == null) {
            return;
        }
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];
        while (true) {
            final int read = in.read(buffer);
            if (read < 0) {
                break;
            }
            byteArrayOutputStream.write(buffer, 0, read);
        }
        this.data = byteArrayOutputStream.toByteArray();
    }
    
    public void setMimeType(final String mimeType) {
        this.mimeType = mimeType;
    }
    
    public void setStatusCode(final int statusCode) {
        this.statusCode = statusCode;
    }

    /** The body as text in this response's encoding, or null without a body. */
    public String getData() {
        if (this.data == null) {
            return null;
        }
        try {
            return new String(this.data, this.encoding);
        } catch (java.io.UnsupportedEncodingException e) {
            // An encoding name the platform does not support falls back to the default charset
            // instead of failing.
            return new String(this.data);
        }
    }
}
