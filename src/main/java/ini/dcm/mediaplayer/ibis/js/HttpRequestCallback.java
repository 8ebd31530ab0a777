/*
 * Carries out HTTP requests made from JavaScript. invoke, exposed as call, reads method, url,
 * async and requestHeaders from the script's request object, builds a V8HttpClient, sends the body
 * as bytes or text, and registers the client with the V8Session. FinishCallback holds a clone of
 * the request object. On a response it writes the status, response and error fields onto that
 * clone, calls its __finish function, then closes the clone and removes the client from the
 * session. Errors raised while finishing go to the asynchronous error listener.
 */
package ini.dcm.mediaplayer.ibis.js;

import android.text.TextUtils;

import com.caoccao.javet.annotations.V8Function;
import com.caoccao.javet.enums.V8ValueReferenceType;
import com.caoccao.javet.exceptions.JavetException;
import com.caoccao.javet.interop.V8Runtime;
import com.caoccao.javet.values.V8Value;
import com.caoccao.javet.values.primitive.V8ValueInteger;
import com.caoccao.javet.values.primitive.V8ValueString;
import com.caoccao.javet.values.reference.V8ValueArray;
import com.caoccao.javet.values.reference.V8ValueFunction;
import com.caoccao.javet.values.reference.V8ValueObject;

import ini.dcm.mediaplayer.ibis.MediaLog;
import ini.dcm.mediaplayer.plugin.PluginException;

import lombok.SneakyThrows;

class HttpRequestCallback {
    private final V8Session session;
    private final ScriptEngine.ErrorListener asynchronousErrorCallback;

    public HttpRequestCallback(ScriptEngine.ErrorListener asynchronousErrorCallback, V8Session session) {
        this.asynchronousErrorCallback = asynchronousErrorCallback;
        this.session = session;
    }

    /**
     * Returns "arraybuffer" or "text" only; a missing, unreadable, empty or other value such as
     * "json" falls back to "text".
     */
    private static String getResponseType(V8ValueObject req) {
        final String DEFAULT_RESPONSE_TYPE = "text";
        String type = DEFAULT_RESPONSE_TYPE;
        try {
            type = req.getString("responseType");
        }
        catch (JavetException e) {
            // fall back to the default type
        }
        if (TextUtils.isEmpty(type)) {
            type = DEFAULT_RESPONSE_TYPE;
        }
        else if (!(type.equals("arraybuffer") ||
                type.equals("text"))) {
            type = DEFAULT_RESPONSE_TYPE;
        }

        return type;
    }

    public class FinishCallback implements V8HttpClient.Callback {
        private final V8ValueObject requestObject;

        /**
         * Clones the request object so the callback owns a reference that outlives the script
         * call; SneakyThrows lets the checked PluginException escape the constructor.
         */
        @SneakyThrows
        public FinishCallback(V8ValueObject requestObject) {
            try {
                this.requestObject = (V8ValueObject) requestObject.toClone();
            }
            catch (JavetException e) {
                throw new PluginException("failed to initialize FinishCallback", e);
            }
        }

        /**
         * Closes the cloned request object, then unregisters the client from the session if one is
         * given.
         */
        public void releaseClient(V8HttpClient client) {
            try {
                requestObject.close();
                if (client != null)
                    session.removeHttpClient(client);
            }
            catch (Throwable e) {
                MediaLog.warn("Neo.JSV8Session", "HTTPRequest object release error: " + e);
            }
        }

        @Override
        public void onResponse(V8HttpClient client, V8HttpClient.Response res) {
            try {
                V8Runtime runtime = requestObject.getV8Runtime();

                requestObject.set("status", res.status);
                requestObject.set("__statusText", res.statusText);

                String type = getResponseType(requestObject);
                if (type.equals("text")) {
                    // The text branch casts the message to String, and the arraybuffer branch
                    // expects a byte array.
                    requestObject.set("response", (String) res.message);
                }
                else if (type.equals("arraybuffer")) {
                    byte[] buf = (byte[]) res.message;
                    if (buf == null) buf = new byte[0];
                    V8ValueArray data = runtime.createV8ValueArray();
                    // Bytes are pushed as signed integers, so 0xFF arrives in JavaScript as -1; a
                    // null body becomes an empty array.
                    for (byte b : buf) {
                        data.push(new Object[] {(int)b});
                    }
                    requestObject.set("response", data);
                    data.close();
                }
                else {
                    MediaLog.warn("Neo.JSV8Session", "undefined response type of HTTPRequest: " + type);
                    requestObject.set("response", runtime.createV8ValueUndefined());
                }
                requestObject.set("__timedout", res.timeout);
                requestObject.set("__errorCode", res.errorCode);
                requestObject.set("__errorMessage", res.errorMessage);
                requestObject.set("__aborted", res.aborted);

                // __finish is called only after every result field is set, so the script sees the
                // complete response.
                V8ValueFunction func = (V8ValueFunction)requestObject.get("__finish");
                func.callVoid(requestObject);
            }
            catch (JavetException e) {
                String message = e.getMessage();
                if (message == null) message = "Unknown error";
                // Appends the script source line from the exception parameters when present, to
                // make the log point at the failing script code.
                String sourceLine = (String) e.getParameters().get("sourceLine");
                if (sourceLine != null) {
                    message = message + ": " + "sourceLine: " + sourceLine;
                }
                MediaLog.warn("Neo.JSV8Session", "callFunction: " + message);

                asynchronousErrorCallback.onAsynchronousError(e);
            }
            catch (Exception e) {
                MediaLog.warn("Neo.JSV8Session", "failed to invoke HTTPRequest.__finish", e);
                asynchronousErrorCallback.onAsynchronousError(e);
            }
            finally {
                // Runs after either outcome, so the clone is closed and the client leaves the
                // session even when __finish throws.
                releaseClient(client);
            }
        }

        @Override
        public void onCancelled(V8HttpClient client) {
            try {
                requestObject.close();
            }
            catch (Throwable e) {
                MediaLog.warn("Neo.JSV8Session", "HTTPRequest object release error: " + e);
            }
        }
    }

    @V8Function(name = "call")
    public void invoke(V8ValueObject req, V8Value body) throws JavetException {
        FinishCallback finish = null;

        try {
            String method = req.getString("method");
            String url = req.getString("url");
            boolean async = req.getBoolean("async");

            finish = new FinishCallback(req);

            V8HttpClient client = new V8HttpClient(finish);
            client.open(method, url, async);

            V8ValueArray headers = (V8ValueArray) req.get("requestHeaders");
            for (int i = 0; i < headers.getLength(); ++i) {
                V8ValueArray header = (V8ValueArray) headers.get(i);

                String name = header.getString(0);
                String value = header.getString(1);
                client.addHeader(name, value);

                header.close();
            }
            headers.close();

            String textBody = null;
            byte[] binBody = null;

            // An array body is sent as bytes only when every element is an integer from -128 to
            // 127. Otherwise its first element is sent as text, so [1, 200] sends the text of 1.
            // An empty array or other body types send a null byte body.
            if (body instanceof V8ValueArray) {
                V8ValueArray data = (V8ValueArray) body;
                V8ValueReferenceType type = data.getType();
                if (data.getLength() >= 1) {
                    if (type != null &&
                            type != V8ValueReferenceType.Error &&
                            type != V8ValueReferenceType.Invalid) {

                        if (type == V8ValueReferenceType.Array) {
                            binBody = new byte[data.getLength()];

                            // only an array of byte values is sent as binary data
                            for (int i = 0; i < data.getLength(); ++i) {
                                V8Value item = data.get(i);
                                if (!(item instanceof V8ValueInteger)) {
                                    binBody = null;
                                    break;
                                }
                                int val = data.getInteger(i);
                                if (val >= -128 && val <= 127)
                                    binBody[i] = (byte) val;
                                else {
                                    binBody = null;
                                    break;
                                }
                            }
                            if (binBody == null)
                                textBody = data.getString(0);
                        }
                        else if (type == V8ValueReferenceType.StringObject) {
                            textBody = data.getString(0);
                        } else
                            textBody = data.getString(0);
                    }
                }
            }
            else if (body instanceof V8ValueString) {
                textBody = ((V8ValueString) body).toString();
            }

            String responseType = getResponseType(req);
            if (binBody != null) {
                client.sendBytes(binBody, responseType);
            }
            else if (textBody != null) {
                client.sendText(textBody, responseType);
            }
            else {
                client.sendBytes((byte[])null, responseType);
            }

            session.addHttpClient(client);
        }
        catch (Exception e) {
            MediaLog.error("Neo.JSV8Session", "error in HTTP request: " + e, e);
            if (finish != null)
                finish.releaseClient(null);
            throw e;
        }
    }
}
