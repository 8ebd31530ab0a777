/*
 * Talks to the license server: each request method builds a body through RequestFactory, posts it
 * through postAndParse, and returns the response object filled by a SAX handler matched to that
 * request. The server URL is the only state, held in one shared instance and read on every post;
 * until setServerUrl stores a URL, every post fails with code 603. HTTP-level errors are checked
 * by handleResponse, which this class passes to HttpExecutor as its response callback, while an
 * "error" status inside a parsed reply is turned into a CodedException by toException.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.Date;
import java.util.List;

import jp.co.ralbedor.android.cypherdrm.CypherDrmManager;
import jp.co.ralbedor.android.cypherdrm.license.serverCommunication.request.DeviceIdRequestBody;
import jp.co.ralbedor.android.cypherdrm.license.serverCommunication.request.RequestFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

import auth.error.AuthException;
import app.auth.error.CodedException;
import net.ConnectionException;

public class LicenseServerClient implements HttpExecutor.ResponseHandler {
	/**
	 * Public and not final, so the instance getInstance returns can be replaced by assignment.
	 */
	public static LicenseServerClient INSTANCE = new LicenseServerClient();

	public static LicenseServerClient getInstance() {
		return INSTANCE;
	}

	////////////////////////////////////////////////////////////////////////////////
	// fields and methods

	public volatile String serverUrl = null;

	/**
	 * After this, postAndParse rejects every request with code 603 until a new URL is set.
	 */
	public void clearServerUrl() {
		serverUrl = null;
	}

	/**
	 * A null URL is ignored and the previous one kept. The URL is switched to https only when the
	 * device runs API 28 or later and the app also targets API 28 or later, the level from which
	 * the platform blocks cleartext HTTP by default for such apps; otherwise it is stored as
	 * given.
	 */
	public void setServerUrl(String url) {
		if (url == null) {
			return;
		}
		if (Build.VERSION.SDK_INT < 28) {
			this.serverUrl = url;
			return;
		}
		Context context = CypherDrmManager.getAppContext();
		// Without an app context the target SDK cannot be read, so the URL is kept unchanged.
		if (context == null) {
			this.serverUrl = url;
			return;
		}
		PackageManager packageManager = context.getPackageManager();
		// Failing to read the app info or to convert the URL only logs a warning and stores the
		// URL unchanged.
		try {
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
			if (applicationInfo == null || applicationInfo.targetSdkVersion < 28) {
				this.serverUrl = url;
				return;
			}
			this.serverUrl = ArcDeviceUtils.toHttpsUrl(url);
		} catch (PackageManager.NameNotFoundException ex) {
			DrmLog.warn(this.getClass().getName(), "Fail to get ApplicationInfo");
			this.serverUrl = url;
		} catch (MalformedURLException ex) {
			DrmLog.warn(this.getClass().getName(), "Fail to convert to https");
			this.serverUrl = url;
		}
	}

	public String getServerUrl() {
		return serverUrl;
	}

	/**
	 * A missing response maps to 601. Any status from 400 to 599 fails: 407 maps to 511 and the
	 * rest to 604 with the status in the message, so 503 gives 604; statuses outside that range,
	 * such as 200 or 302, pass.
	 */
	private void checkResponse(ResponseData response) throws CodedException {
		if (response == null) {
			String errMsg = ErrorMessages.getMessage("LI_LICSVR_CANNOT_CONNECT");
			throw new CodedException(601, errMsg);
		}
		int statusCode = response.getStatusCode();
		if (400 <= statusCode && statusCode <= 599) {
			if (statusCode == 407) {
				String errorMsg = ErrorMessages.getMessage("LI_COMM_PROXY_AUTH_FAILED");
				throw new CodedException(511, errorMsg);
			}
			String errMsg = ErrorMessages.getMessage("LI_LICSVR_BAD_HTTP_STATUS", String.valueOf(statusCode));
			throw new CodedException(604, errMsg);
		}
	}

	/**
	 * postAndParse passes this object to HttpExecutor.execute as its handler, so missing responses
	 * and 4xx or 5xx statuses are rejected through this check.
	 */
	@Override
	public void handleResponse(ResponseData response) throws CodedException {
		// レスポンスチェック
		checkResponse(response);
	}

	/**
	 * Builds a device-id validate or inquiry request; a null body means the XML could not be built
	 * and gives 211. A null parsed reply is returned as null, and an "error" reply throws unless
	 * its code is the one tolerated for that command.
	 */
	public LicenseResponse sendValidationRequest(String appUserId,
	                                             byte[] appDeviceId,
	                                             BaseDeviceInfo deviceInfo,
	                                             DeviceIdRequestBody.DeviceRequestType cmd) throws CodedException {
		// デバイスID検証／照会リクエストを作成する
		RequestMessage bodyGettable = RequestFactory.buildDeviceIdRequest(appUserId, appDeviceId, deviceInfo, cmd);
		if (bodyGettable == null) {
			throw new CodedException(211, ErrorMessages.getMessage("LI_INTERNAL_XML_CREATION_FAILED"));
		}
		// The handler's value must be a LicenseResponse, or the cast throws ClassCastException.
		LicenseResponse licenseResponse = (LicenseResponse)postAndParse(bodyGettable, new DeviceIdResponseHandler(appDeviceId, deviceInfo.getDeviceInfoData()));
		// 応答データがあり、かつエラーの場合は、応答データからエラーコードを取り出しサーバーエラー例外を生成する。
		if (licenseResponse != null && "error".equals(licenseResponse.getStatus())) {
			boolean ignoreException = false;
			int errorCode = licenseResponse.getStatusCode();
			// 検証時のコード329は例外にしない
			if (cmd.equals(DeviceIdRequestBody.DeviceRequestType.validate) && errorCode > 0) {
				// Only the low 16 bits are compared, so 0x10149 counts as 329 and is tolerated
				// when validating; codes of zero or below skip the check and always throw.
				errorCode &= 0xFFFF;
				if (329 == errorCode) {
					ignoreException = true;
				}
			}
			// 照会時のコード334は例外にしない
			if (cmd.equals(DeviceIdRequestBody.DeviceRequestType.inquiry) && errorCode > 0) {
				// Same rule for inquiries, with 334 as the tolerated code.
				errorCode &= 0xFFFF;
				if (334 == errorCode) {
					ignoreException = true;
				}
			}
			if (!ignoreException) {
				// The raw status code is passed, since toException does its own masking.
				throw toException(licenseResponse.getStatusCode());
			}
		}
		return licenseResponse;
	}

	/**
	 * Posts the request as a form field and parses the reply with the given handler, returning the
	 * handler's value. The supplied text loses its first five characters before URL encoding and
	 * gets the prefix data=, so it must be at least five characters long or substring throws
	 * StringIndexOutOfBoundsException.
	 */
	public final Response postAndParse(StringSupplier supplier, final XmlElementHandler xmlElementHandler) throws CodedException {
		String licenseServerUrl = getServerUrl();
		if (licenseServerUrl == null) {
			throw new CodedException(603, ErrorMessages.getMessage("LI_LICSVR_INET_ERROR"));
		}

		try {
			HttpRequest job = new HttpRequest();
			job.setUrl(licenseServerUrl);
			job.setMethod("POST");
			job.setContentType("application/x-www-form-urlencoded");
			String reqBody = "data=" + ArcDeviceUtils.urlEncode(supplier.get().substring(5));
			job.setBody(reqBody, "UTF-8");
			// サーバーリクエスト
			ResponseData response = HttpExecutor.execute(job, this);
			// 応答データを XML パース
			ByteArrayInputStream bais = new ByteArrayInputStream(response.getDataBytes());
			// Both external-entity features are turned off so the parser will not fetch files or
			// URLs referenced by the response; a parser that does not support either flag keeps
			// its default.
			XMLReader reader = XMLReaderFactory.createXMLReader();
			// 外部エンティティを解決しない
			disableFeatureIfSupported(reader, "http://xml.org/sax/features/external-general-entities");
			disableFeatureIfSupported(reader, "http://xml.org/sax/features/external-parameter-entities");
			// The handler fills its value as elements close, and that value is what this method
			// returns after parse.
			reader.setContentHandler(xmlElementHandler);
			reader.parse(new InputSource(bais));
		} catch (AuthException ex) {
			// 置き換え
			throw new CodedException(ex.getErrorCode(), ex.getMessage(), ex);
		} catch (ConnectionException ex) {
			// Transport, encoding and I/O failures all map to 603, the same code as a missing
			// server URL; an AuthException keeps its own code and message.
			throw new CodedException(603, ErrorMessages.getMessage("LI_LICSVR_INET_ERROR"), ex);
		} catch (UnsupportedEncodingException ex) {
			throw new CodedException(603, ErrorMessages.getMessage("LI_LICSVR_INET_ERROR"), ex);
		} catch (SAXException ex) {
			// Unparseable XML maps to 640, kept apart from transport failures.
			throw new CodedException(640, ErrorMessages.getMessage("LI_INTERNAL_ERROR"), ex);
		} catch (IOException ex) {
			throw new CodedException(603, ErrorMessages.getMessage("LI_LICSVR_INET_ERROR"), ex);
		}

		// Callers cast this value again to the response type their handler produces.
		return (Response)xmlElementHandler.getValue();
	}

	/**
	 * setFeature reports unknown or unsupported features with SAXException subclasses; swallowing
	 * them lets parsing go on with the parser's defaults.
	 */
	private static void disableFeatureIfSupported(XMLReader reader, String feature) {
		try {
			reader.setFeature(feature, false);
		} catch (SAXException ex) {
			// パーサーが未対応の場合はそのまま続行する
		}
	}

	/**
	 * Same flow as the other requests: 211 when no body can be built, toException on an "error"
	 * status, and a null reply returned unchanged.
	 */
	public LicenseListResponse sendListRequest(String appUserId, byte[] appDeviceId, String appLicenseId, List contentIds, Date filterSince, String appUserData) throws CodedException {
		// ライセンス一覧リクエストを作成する
		RequestMessage bodyGettable = RequestFactory.buildConfirmRequest(appUserId, appDeviceId, appLicenseId, contentIds, filterSince, appUserData);
		if (bodyGettable == null) {
			throw new CodedException(211, ErrorMessages.getMessage("LI_INTERNAL_XML_CREATION_FAILED"));
		}
		LicenseListResponse licenseListResponse = (LicenseListResponse)postAndParse(bodyGettable, new LicenseListHandler());
		// ライセンス一覧応答があり、ステータスがエラーの場合は例外を作成する
		if (licenseListResponse != null && "error".equals(licenseListResponse.getStatus())) {
			throw toException(licenseListResponse.getStatusCode());
		}
		return licenseListResponse;
	}

	/**
	 * Issue requests follow the list request's flow, with the handler given the device id.
	 */
	public LicenseParser sendIssueRequest(String appUserId, byte[] appDeviceId, String appUserPassword, String appLicenseId, List contentIds,
	                                      Date startDate, boolean requestHardwareInfo,
	                                      String appUserData) throws CodedException {
		// ライセンス発行リクエストを作成する
		RequestMessage bodyGettable = RequestFactory.buildIssueRequest(appUserId, appDeviceId, appUserPassword, appLicenseId, contentIds,
				startDate, requestHardwareInfo, appUserData);
		if (bodyGettable == null) {
			throw new CodedException(211, ErrorMessages.getMessage("LI_INTERNAL_XML_CREATION_FAILED"));
		}
		LicenseParser licenseResponse = (LicenseParser)postAndParse(bodyGettable, new LicenseXmlHandler(appDeviceId));
		// ライセンス発行応答があり、ステータスがエラーの場合は例外を作成する
		if (licenseResponse != null && "error".equals(licenseResponse.getStatus())) {
			throw toException(licenseResponse.getStatusCode());
		}
		return licenseResponse;
	}

	/**
	 * Unlike the other requests, a null parsed reply fails with 503 here, since its auth data is
	 * read directly.
	 */
	public String requestAuthData(String licenseKey, byte[] appDeviceId, License2 _license) throws CodedException {
		RequestMessage body = RequestFactory.buildAuthUrlRequest(licenseKey, appDeviceId, _license);
		if (body == null) {
			throw new CodedException(211, ErrorMessages.getMessage("LI_INTERNAL_XML_CREATION_FAILED"));
		}
		AuthDataResponse response = (AuthDataResponse)postAndParse(body, new AuthDataHandler(appDeviceId));
		if (response == null) {
			throw new CodedException(503, ErrorMessages.getMessage("LI_COMM_RECEIVE_ERROR"));
		}
		if ("error".equals(response.getStatus())) {
			throw toException(response.getStatusCode());
		}
		return response.getAuthData();
	}

	public ServiceInfoResponse requestServiceInfo(String licenseKey, byte[] appDeviceId) throws CodedException {
		RequestMessage body = RequestFactory.buildServiceRequest(licenseKey, appDeviceId);
		if (body == null) {
			throw new CodedException(211, ErrorMessages.getMessage("LI_INTERNAL_XML_CREATION_FAILED"));
		}
		ServiceInfoResponse response = (ServiceInfoResponse)postAndParse(body, new ServiceInfoHandler(appDeviceId));
		// Service info replies report failure in result and carry the error code in description
		// rather than in status and status code.
		if (response != null && "error".equals(response.getResult())) {
			throw toException(response.getDescription());
		}
		return response;
	}

	/**
	 * Maps a server status code to a CodedException. The low 16 bits are checked against specific
	 * codes first; only if none match does the 0xF000 category decide, with 0x1000 and 0x2000
	 * split by the low 12 bits. For example 0x2001 misses every specific code, has category 0x2000
	 * and subcode 1, and gives 622; 390 gives 605; 0x3005 falls to the default, is logged, and
	 * gives 627.
	 */
	public CodedException toException(int statusCode) {
		String message;

		// 0x????(下位4桁)
		int kind = statusCode & 0xFFFF;

		// 例外として報告するエラーコード
		int cryptoBoxErrorCode = 100;

		// 0x?000(上位1桁)
		int category = statusCode & 0xF000;

		// 0x0???(下位サブ)
		int subcode = statusCode & 0x0FFF;

		// Every branch assigns cryptoBoxErrorCode; code 913 sets 100 explicitly.
		switch (kind) {
		case 100:
			message = ErrorMessages.getMessage("LI_LICSVR_MAX_PC");
			cryptoBoxErrorCode = 614;
			break;

		case 101:
			message = ErrorMessages.getMessage("LI_LICSVR_MAX_ISSUE_CREDITS");
			cryptoBoxErrorCode = 615;
			break;

		case 110:
			message = ErrorMessages.getMessage("LI_LICSVR_ISSUE_BEFORE_START");
			cryptoBoxErrorCode = 616;
			break;
		case 111:
			message = ErrorMessages.getMessage("LI_LICSVR_ISSUE_AFTER_END");
			cryptoBoxErrorCode = 617;
			break;

		case 310:
			message = ErrorMessages.getMessage("LI_LICSVR_NON_EXISTENT_USERID");
			cryptoBoxErrorCode = 607;
			break;

		case 514:
		case 373:
			message = ErrorMessages.getMessage("LI_LICSVR_COMMODITYINFO_NOT_FOUND");
			cryptoBoxErrorCode = 618;
			break;

		case 398:
			message = ErrorMessages.getMessage("LI_LICSVR_FOR_OTHER_CONTENT");
			cryptoBoxErrorCode = 620;
			break;

		case 385:
		case 386:
		case 389:
			message = ErrorMessages.getMessage("LI_AUTHSVR_AUTH_FAILED");
			cryptoBoxErrorCode = 622;
			break;

		case 392:
			message = ErrorMessages.getMessage("LI_AUTHSVR_NOT_PURCHASE");
			cryptoBoxErrorCode = 623;
			break;

		case 434:
			message = ErrorMessages.getMessage("LI_LICSVR_RETURNED_ERROR", CypherDrmManager.getAppLabel());
			cryptoBoxErrorCode = 641;
			break;

		case 390: // 不正なライセンスID
			message = ErrorMessages.getMessage("LI_LICSVR_NON_EXISTENT_LICENSEID");
			cryptoBoxErrorCode = 605;
			break;

		case 692:
			message = ErrorMessages.getMessage("LI_LICSVR_RETURNED_ERROR", CypherDrmManager.getAppLabel());
			cryptoBoxErrorCode = 642;
			break;

		case 904:
			message = ErrorMessages.getMessage("LI_AUTHSVR_CONNECTION_FAILED");
			cryptoBoxErrorCode = 625;
			break;

		case 905:
			message = ErrorMessages.getMessage("LI_AUTHSVR_BAD_RESPONSE");
			cryptoBoxErrorCode = 626;
			break;

		case 907:
			message = ErrorMessages.getMessage("LI_LICSVR_OUT_OF_TERM");
			cryptoBoxErrorCode = 639;
			break;

		case 910:
			message = ErrorMessages.getMessage("LI_LICSVR_FORBIDDEN_PLATFORM", CypherDrmManager.getAppLabel());
			cryptoBoxErrorCode = 643;
			break;

		case 913: {
			Object appLabel = CypherDrmManager.getAppLabel();
			message = ErrorMessages.getMessage("CA_ERROR_REQUIRED_TO_UPDATE", appLabel, appLabel);
			cryptoBoxErrorCode = 100;
			break;
		}

		default:
			switch (category) {
			case 0x1000:
			case 0x2000:
				switch (subcode) {
				case 1: // 0x?001
					message = ErrorMessages.getMessage("LI_AUTHSVR_AUTH_FAILED");
					cryptoBoxErrorCode = 622;
					break;

				case 2: // 0x?002
					message = ErrorMessages.getMessage("LI_AUTHSVR_NOT_PURCHASE");
					cryptoBoxErrorCode = 623;
					break;

				default:
					message = ErrorMessages.getMessage("LI_AUTHSVR_ERROR");
					cryptoBoxErrorCode = 624;
					break;
				}
				break;
			default:
				DrmLog.debugWithTag(this.getClass().getName(), String.format("description[%d]", statusCode));
				message = ErrorMessages.getMessage("LI_LICSVR_ERROR");
				cryptoBoxErrorCode = 627;
				break;
			}
			break;
		}

		// The message ends with the low 12 bits and the chosen code, e.g. "[1:622]" for 0x2001 or
		// "[390:605]" for 390.
		String msg = message + String.format("\n[%d:%d]", subcode, cryptoBoxErrorCode);

		return new CodedException(cryptoBoxErrorCode, msg);
	}

	/**
	 * The status request is built without arguments and gets no null-body check; an "error" status
	 * still throws through toException.
	 */
	public SystemStatusResponse requestStatus() throws CodedException {
		StringSupplier bodyGettable = RequestFactory.createEmptyRequest();
		SystemStatusResponse systemStatusResponse = (SystemStatusResponse)postAndParse(bodyGettable, new SystemStatusHandler());
		if (systemStatusResponse != null && "error".equals(systemStatusResponse.getStatus())) {
			throw toException(systemStatusResponse.getStatusCode());
		}
		return systemStatusResponse;
	}
}
