package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * One HTTP request for HttpExecutor: URL, method, content type, body and the session store whose
 * cookies go with it.
 */
public class HttpRequest {
    public String url;
    public String method = "GET";
    public String contentType;
    public byte[] body;
    public SessionStore sessionStore;

    public void setUrl(String url) {
        this.url = url;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setBody(String body, String encoding) throws UnsupportedEncodingException {
        this.body = body.getBytes(encoding);
    }

    public void setSessionStore(SessionStore sessionStore) {
        this.sessionStore = sessionStore;
    }
}
