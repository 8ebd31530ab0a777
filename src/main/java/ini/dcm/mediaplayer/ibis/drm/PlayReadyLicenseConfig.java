/*
 * Supplies PlayReady license settings that are read once from AppConfig at construction.
 * getRequestProperties uses the parsed header string when one is set, and otherwise a SOAPAction
 * and an XML Content-Type. It then adds the custom data as AcquireLicenseAssertion and a
 * User-Agent. The provisioning hooks pass the URL and body through unchanged.
 */
package ini.dcm.mediaplayer.ibis.drm;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ini.dcm.mediaplayer.AppConfig;

public class PlayReadyLicenseConfig implements DrmAgent {
	private final String customData;
	private final String serverUrl;
	private final String httpHeader;
	
	@Override
	public String getLicenseResponse(String serverUrl,
			byte[] drmMessage) {
		return serverUrl;
	}
	
	@Override
	public byte[] getLicenseData(String serverUrl, byte[] drmMessage) {
		return drmMessage;
	}
	
	public PlayReadyLicenseConfig() {
		AppConfig settings = AppConfig.getInstance();
		
		customData = settings.getString("LICACQ_CUSTOM_DATA");
		serverUrl = settings.getString("LICACQ_SERVER_URL");
		httpHeader = settings.getString("LICACQ_HTTP_HEADER");
	}
	
	@Override
	public String getSessionId() {
		return serverUrl;
	}
	
	@Override
	public HashMap getHeaders() {
		// Custom data is put under PRCustomData even when it is empty.
		HashMap headers = new HashMap<String, String>(1);
		
		headers.put("PRCustomData", customData);
		return headers;
	}
	
	@Override
	public Map getRequestProperties() {
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
		
		if (!TextUtils.isEmpty(httpHeader)) {
			DrmUtil.parseHeaders(headers, httpHeader);
		} else {
			DrmUtil.addValue(headers, "SOAPAction",
					"\"http://schemas.microsoft.com/DRM/2007/03/protocols/AcquireLicense\"");
			DrmUtil.addValue(headers, "Content-Type", "text/xml; charset=utf-8");
		}
		
		if (!customData.isEmpty()) {
			DrmUtil.addValue(headers, "AcquireLicenseAssertion", customData);
		}
		
		DrmUtil.addEntryIfAbsent(headers, "User-Agent",
				Config.getUserAgent());
		return headers;
	}
	
	@Override
	public Map getResponseHeaders() {
		return null;
	}
	
	@Override
	public String getDeviceId() {
		return "MediaDrm/PlayReady";
	}
}
