/*
 * Sends form-encoded POST requests to an authentication server and turns the replies into results
 * or AuthException. authenticate builds parameters from a License2, posts them with an
 * AuthResponseHandler and maps a non-zero result status through toAuthException. post sends
 * through HttpExecutor with the shared SessionStore and this object as the response callback,
 * whose handleResponse runs checkResponse. It follows 307 and 308 by taking the body as the new
 * url and posting again, then SAX-parses the body into the handler and returns its value.
 */
package unnamed;

import android.text.TextUtils;

import app.auth.error.AuthException;

import error.DrmException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

import jp.co.ralbedor.android.cypherdrm.CypherDrmManager;

import net.ConnectionException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class AuthClient implements HttpExecutor.ResponseCallback {

    /**
     * One store serves every request this client sends; authenticate copies its session into a
     * successful result.
     */
    public SessionStore sessionStore;
    /**
     * post overwrites this on a 307 or 308, so later calls also go to the redirected address.
     */
    public String url;

    public AuthClient(String url) {
        this.url = url;
        this.sessionStore = new SessionStore();
    }

    @Override
    public void handleResponse(ResponseData responseData) throws AuthException {
        checkResponse(responseData);
    }

    public ResultRecord authenticate(License2 aLicense2) throws AuthException {
        String params;
        // A null or empty password omits the password parameter altogether; the language is taken
        // from the device's default locale.
        if (TextUtils.isEmpty(aLicense2.getPassword())) {
            params = String.format("userid=%s&contentid=%s&policyid=%s&lang=%s",
                    ArcDeviceUtils.urlEncode(aLicense2.getUserId()),
                    aLicense2.getContentId(),
                    aLicense2.getPolicyId(),
                    Locale.getDefault().getLanguage()
            );
        } else {
            params = String.format("userid=%s&password=%s&contentid=%s&policyid=%s&lang=%s",
                    ArcDeviceUtils.urlEncode(aLicense2.getUserId()),
                    ArcDeviceUtils.urlEncode(aLicense2.getPassword()),
                    aLicense2.getContentId(),
                    aLicense2.getPolicyId(),
                    Locale.getDefault().getLanguage()
            );
        }
        // Masks the password value up to the next ampersand, so "password=secret&contentid=7" is
        // logged as "password=***&contentid=7".
        DrmLog.debugWithTag("AuthenticationServerCommunication",
                "AuthSvr RequestParams:" + params.replaceAll("password=[^&]*", "password=***"));
        ResultRecord resultRecord = (ResultRecord) post(params, new AuthResponseHandler());
        // A null record is returned as is; status 0 means success and takes the session as its
        // description, while any other status throws.
        if (resultRecord != null) {
            if (resultRecord.getStatus() == 0) {
                resultRecord.setDescription(sessionStore.getSession());
            } else {
                throw toAuthException(resultRecord.getStatus(), resultRecord.getName());
            }
        }
        return resultRecord;
    }

    public final Response post(String contentData, XmlElementHandler handler)
            throws AuthException {

        try {
            HttpRequest request = new HttpRequest();
            request.setUrl(url);
            request.setMethod("POST");
            request.setContentType("application/x-www-form-urlencoded");
            request.setBody(contentData, "ASCII");
            request.setSessionStore(sessionStore);

            ResponseData responseData = HttpExecutor.execute(request, this);
            int aStatusCode = responseData.getStatusCode();

            // Follow temporary and permanent redirects to the new location
            if (aStatusCode == 307 || aStatusCode == 308) {
                // A redirect is followed only when the body holds the new location; the recursive
                // call resends the same form data to it.
                if (!ArcDeviceUtils.isNullOrZeroBytes(responseData.getData())) {
                    url = responseData.getData();
                    return post(contentData, handler);
                }
            }
            // Any other status, including a redirect with an empty body, is parsed as XML into the
            // handler.
            ByteArrayInputStream aInputStream = new ByteArrayInputStream(responseData.getDataBytes());

            XMLReader reader = XMLReaderFactory.createXMLReader();
            // Keep the parser from resolving external entities where it supports that
            try {
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXNotRecognizedException | SAXNotSupportedException ignored) {
                // parser without these features
            }
            reader.setContentHandler(handler);
            reader.parse(new InputSource(aInputStream));
        } catch (DrmException e) {
            // AuthException extends DrmException, so one thrown inside the try is caught here too
            // and rewrapped with its code and message kept.
            throw new AuthException(e.getErrorCode(), e.getMessage(), e);
        } catch (UnsupportedEncodingException e) {
            // UnsupportedEncodingException is an IOException, so this catch has to stay above the
            // IOException one for the code to compile.
            throw new AuthException(652, ErrorMessages.getMessage("LI_INTERNAL_ERROR"), e);
        } catch (ConnectionException e) {
            throw new AuthException(625, ErrorMessages.getMessage("LI_AUTHSVR_CONNECTION_FAILED"), e);
        } catch (SAXException e) {
            throw new AuthException(650, ErrorMessages.getMessage("LI_INTERNAL_ERROR"), e);
        } catch (IOException e) {
            throw new AuthException(651, ErrorMessages.getMessage("LI_INTERNAL_ERROR"), e);
        }
        // Reached only when parsing has finished; the cast assumes the handler built a Response.
        return (Response) handler.getValue();
    }

    /**
     * Maps server status to error code: 200 through 205 become 701 through 706, 300 becomes 707,
     * and any other status is kept as the code. A non-null server message always wins over the
     * default text. Example: 203 with a null message gives 704 with the LI_AUTH_ERROR_MAX_PC text,
     * and 42 gives 42 with the LI_AUTHSVR_ERROR text.
     */
    public final AuthException toAuthException(int status, String message) {

        int errorCode;
        switch (status) {
            case 200:
                errorCode = 701;
                message = (message != null) ? message : ErrorMessages.getMessage("LI_AUTH_ERROR_USER_ID_OR_PASSWORD");
                break;

            case 201:
                errorCode = 702;
                message = (message != null) ? message : ErrorMessages.getMessage("LI_AUTH_ERROR_NOT_PURCHASE");
                break;

            case 202:
                errorCode = 703;
                message = (message != null) ? message : ErrorMessages.getMessage("LI_AUTH_ERROR_ISSUE_CREDITS");
                break;

            case 203:
                errorCode = 704;
                message = (message != null) ? message : ErrorMessages.getMessage("LI_AUTH_ERROR_MAX_PC");
                break;

            case 204:
                errorCode = 705;
                message = (message != null) ? message : ErrorMessages.getMessage("LI_AUTH_ERROR_ISSUE_BEFORE_START");
                break;

            case 205:
                errorCode = 706;
                message = (message != null) ? message : ErrorMessages.getMessage("LI_AUTH_ERROR_ISSUE_AFTER_END");
                break;

            case 300:
                errorCode = 707;
                message = (message != null) ? message : ErrorMessages.getMessage("LI_AUTHSVR_ERROR");
                break;

            default:
                errorCode = status;
                message = (message != null) ? message : ErrorMessages.getMessage("LI_AUTHSVR_ERROR");
                break;
        }

        return new AuthException(errorCode, message);
    }

    public final void checkResponse(ResponseData responseData) throws AuthException {

        // No response at all is reported as error 625, the same code post uses for a
        // ConnectionException.
        if (responseData == null) {
            String message = ErrorMessages.getMessage("LI_AUTHSVR_CONNECTION_FAILED");
            throw new AuthException(625, message);

        } else {
            int statusCode = responseData.getStatusCode();

            // Client and server errors: 407 becomes 511 with the proxy message, and any other
            // status from 400 to 599 becomes 629 with the status named in the message.
            if (400 <= statusCode && statusCode <= 599) {
                switch (statusCode) {
                    case 407:
                        String message = ErrorMessages.getMessage("LI_COMM_PROXY_AUTH_FAILED");
                        throw new AuthException(511, message);

                    default:
                        message = ErrorMessages.getMessage("LI_AUTHSVR_BAD_HTTP_STATUS", String.valueOf(statusCode));
                        throw new AuthException(629, message);
                }

            } else if (300 <= statusCode && statusCode <= 399) {
                // Redirects 307 and 308 pass so that post can follow them; other 3xx codes give
                // 628 with the status and the app label. Statuses outside 300 to 599, such as 200,
                // pass unchecked.
                if (307 != statusCode && 308 != statusCode) {

                    String message = ErrorMessages.getMessage("LI_AUTHSVR_UNSUPPORTED_STATUS_CODE",
                            String.valueOf(statusCode),
                            CypherDrmManager.getAppLabel()
                    );
                    throw new AuthException(628, message);
                }
            }
        }
    }
}
