/*
 * Supplies Widevine license settings and reads AppConfig on every call, so changed settings apply
 * to the next request. The constructor's origin is the only media drm property. For provisioning,
 * the request data moves into the URL and the body stays empty.
 */
package ini.dcm.mediaplayer.ibis.drm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ini.dcm.mediaplayer.AppConfig;

public class WidevineLicenseConfig implements DrmAgent {
	private String origin;
	
	public WidevineLicenseConfig(String origin) {
		this.origin = origin;
	}
	
	@Override
	public String getLicenseResponse(String licenseUrl, byte[] licenseData) {
		// The bytes become a String in the platform default charset and are appended without URL
		// encoding.
		return licenseUrl + "&signedRequest=" + new String(licenseData);
	}
	
	@Override
	public byte[] getLicenseData(String licenseUrl, byte[] licenseData) {
		return new byte[0];
	}
	
	@Override
	public String getSessionId() {
		AppConfig settings = AppConfig.getInstance();
		// LicenseCallback uses this URL ahead of the request's own.
		String serverUrl = settings
				.getString("WV_LICACQ_SERVER_URL");
		return serverUrl;
	}
	
	@Override
	public HashMap getHeaders() {
		return null;
	}
	
	@Override
	public Map getRequestProperties() {
		HashMap<String, List<String>> properties = new HashMap<String, List<String>>();
		AppConfig settings = AppConfig.getInstance();
		
		String httpHeader = settings
				.getString("WV_LICACQ_HTTP_HEADER");
		String customData = settings
				.getString("WV_LICACQ_CUSTOM_DATA");
		
		if (!httpHeader.isEmpty()) {
			DrmUtil.parseHeaders(properties, httpHeader);
		}
		if (!customData.isEmpty()) {
			DrmUtil.addEntryIfAbsent(properties,
					"AcquireLicenseAssertion", customData);
		}
		
		DrmUtil.addEntryIfAbsent(properties, "User-Agent",
				Config.getUserAgent());
		return properties;
	}
	
	@Override
	public Map getResponseHeaders() {
		HashMap responseHeaders = new HashMap(1);
		responseHeaders.put("origin", origin);
		return responseHeaders;
	}
	
	@Override
	public String getDeviceId() {
		return "MediaDrm/Widevine";
	}
}
