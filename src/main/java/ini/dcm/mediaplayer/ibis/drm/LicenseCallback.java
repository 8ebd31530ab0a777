/*
 * Maps a DRM scheme UUID to a per-scheme DrmAgent config and sends key and provisioning requests
 * over HTTP through LicenseHttpClient. The key path takes its URL and headers from the config,
 * adds settings from AppConfig, and posts with optional retries on 408 and 503. The provisioning
 * path builds its URL and body from the config and retries a fixed number of times. Results are
 * raw response bytes, or a response object that records the URL that was used.
 */
package ini.dcm.mediaplayer.ibis.drm;

import android.text.TextUtils;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import ini.dcm.mediaplayer.AppConfig;
import ini.dcm.mediaplayer.ibis.MediaLog;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class LicenseCallback implements IbisMediaDrmCallback {
	private static final Map headers;
	private final HttpDataSource.Factory dataSourceFactory;
	/**
	 * Last fallback for the key request URL when neither the config nor the request supplies one.
	 */
	private String defaultLicenseUrl;
	private final PlayReadyLicenseConfig playReadyConfig;
	private final WidevineLicenseConfig widevineConfig;
	
	/**
	 * The URL argument goes to WidevineLicenseConfig, which returns it as the "origin" property.
	 * PlayReadyLicenseConfig reads its AppConfig settings once, here, so later setting changes do
	 * not reach it.
	 */
	public LicenseCallback(HttpDataSource.Factory defaultHttpDataSourceFactory,
			String defaultLicenseUrl) {
		this.dataSourceFactory = defaultHttpDataSourceFactory;
		this.defaultLicenseUrl = null;
		this.playReadyConfig = new PlayReadyLicenseConfig();
		this.widevineConfig = new WidevineLicenseConfig(defaultLicenseUrl);
	}
	
	/**
	 * The PlayReady UUID selects the PlayReady config and the Widevine UUID the Widevine one. Any other UUID gives null, which
	 * callers turn into UnsupportedDrmException(1) or a null result.
	 */
	private DrmAgent findConfig(UUID uuid) {
		if (uuid.equals(C.PLAYREADY_UUID))
			return this.playReadyConfig;
		else if (uuid.equals(C.WIDEVINE_UUID))
			return this.widevineConfig;
		else
			return null;
	}
	
	/**
	 * Key results are ignored; nothing here records success or failure.
	 */
	@Override
	public void onKeyResult(UUID uuid, Throwable e) {
		// do nothing
	}
	
	@Override
	public HashMap getKeyRequestParameters(UUID uuid) throws UnsupportedDrmException {
		DrmAgent DrmConfig = findConfig(uuid);
		if (DrmConfig == null)
			throw new UnsupportedDrmException(1);
		return DrmConfig.getHeaders();
	}
	
	@Override
	public UUID chooseScheme(UUID[] supportedSchemes,
			DrmInitData.SchemeData[] licenseInfos) {
		// This callback offers no scheme choice; every call throws.
		throw new UnsupportedOperationException("chooseSystem is not supported");
	}
	
	@Override
	public Map getMediaDrmProperties(UUID uuid) {
		DrmAgent DrmConfig = findConfig(uuid);
		if (DrmConfig == null)
			return null;
		return DrmConfig.getResponseHeaders();
	}
	
	@Override
	public byte[] executeKeyRequest(UUID uuid,
			ExoMediaDrm.KeyRequest licenseRequest, byte[] instanceId)
			throws UnsupportedDrmException, IOException {
		LicenseHttpClient.Response response = executeKeyRequestForResponse(uuid,
				licenseRequest, instanceId);
		// A response that is not successful becomes null instead of an exception; exceptions from
		// the request itself still propagate.
		if (!response.isSuccessful()) {
			return null;
		} else {
			return response.body;
		}
	}
	
	@Override
	public byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest licenseRequest) {
		// Everything, including checked IOException and UnsupportedDrmException, is rethrown
		// unchanged through sneakyThrow, since this override declares no checked exceptions.
		try {
			DrmAgent DrmConfig = findConfig(uuid);
			if (DrmConfig == null)
				throw new UnsupportedDrmException(1);
			// For Widevine the request data moves into the URL as a signedRequest parameter and
			// the body is empty; for PlayReady the default URL and the data pass through as is.
			String url = DrmConfig.getLicenseResponse(licenseRequest.getDefaultUrl(),
					licenseRequest.getData());
			byte[] drmMessage = DrmConfig.getLicenseData(licenseRequest.getDefaultUrl(),
					licenseRequest.getData());
			
			// A provisioning request carries no headers of its own.
			Map<String, List<String>> headers = new HashMap<String, List<String>>();
			
			LicenseHttpClient provReq = new LicenseHttpClient();
			int maxRetry = 2;
			int wait = 1000;
			IOException ioex = null;
			LicenseHttpClient.Response requestResponse = null;
			// At most two attempts, with a one-second wait after each. A success or any 4xx ends
			// the loop early, and an interrupt during the wait also ends it. Example: 500 then 500
			// leads to an IOException reading "HTTP status code 500".
			for (int i = 0; i < maxRetry; ++i) {
				requestResponse = null;
				try {
					MediaLog.verbose("Ibis:DrmCb", "provisioning #" + (i + 1) + "/" + maxRetry);
					requestResponse = provReq.post(url, headers, drmMessage);
					// Cleared once a response arrives, so only an IOException from the last
					// attempt is thrown afterwards.
					ioex = null;
					if (requestResponse.isSuccessful()) {
						break;
					}
					if (requestResponse.statusCode / 100 == 4) // 4xx, caller should not
														// retry
					{
						MediaLog.debug("Ibis:DrmCb", "provisioning error: HTTP " + requestResponse.statusCode);
						break;
					}
					MediaLog.debug("Ibis:DrmCb", "provisioning error: HTTP " + requestResponse.statusCode);
				} catch (IOException e) {
					ioex = e;
					MediaLog.debug("Ibis:DrmCb", "provisioning error: " + e);
				}
				try {
					Thread.sleep(wait);
				} catch (InterruptedException e1) {
					break;
				}
				MediaLog.debug("Ibis:DrmCb", "retrying request");
			}
			if (ioex != null) {
				throw ioex;
			}
			// A 4xx, or a failing status on the last attempt, becomes an IOException that names
			// the status code.
			if (!requestResponse.isSuccessful()) {
				throw new IOException("HTTP status code "
						+ requestResponse.statusCode);
			}
			return requestResponse.body;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}
	
	@Override
	public LicenseHttpClient.Response executeKeyRequestForResponse(UUID uuid,
			ExoMediaDrm.KeyRequest licenseRequest, byte[] instanceId)
			throws UnsupportedDrmException, IOException {
		DrmAgent config = findConfig(uuid);
		if (config == null)
			throw new UnsupportedDrmException(1);
		
		// An empty request whose server URL starts with "bypass:" is answered locally with a
		// synthetic 200 that carries the empty data, and no network call is made.
		if (licenseRequest.getData().length == 0
				&& licenseRequest.getLicenseServerUrl() != null
				&& licenseRequest.getLicenseServerUrl().startsWith("bypass:")) {
			return new LicenseHttpClient.Response(licenseRequest.getLicenseServerUrl(),
					200, null, licenseRequest.getData());
		}
		
		// URL precedence: the config's getSessionId, then the request's license server URL, then
		// defaultLicenseUrl.
		String url = config.getSessionId();
		if (TextUtils.isEmpty(url)) {
			url = licenseRequest.getLicenseServerUrl();
			if (TextUtils.isEmpty(url))
				url = defaultLicenseUrl;
		}
		
		Map requestProperty = config.getRequestProperties();
		HashMap<String, List<String>> headers = new HashMap<String, List<String>>();
		
		if (requestProperty != null)
			headers.putAll(requestProperty);
		
		MediaLog.debug("Ibis:DrmCb", "requesting key: " + config.getDeviceId() + "(" + uuid + ")");
        // The default Content-Type is added only if the config did not set one under this exact
        // key; the custom headers from settings are added after this check.
        if (!headers.containsKey("Content-Type")) {
            LicenseHttpClient.addHeader(headers, "Content-Type", "application/octet-stream");
        }
		
		AppConfig settings = AppConfig.getInstance();
		// Retry settings are read from AppConfig on every request. The defaults are no retry, a
		// count and interval of 0, and 5 redirects.
		boolean enable_retry = parseBoolean(
				settings.getString("drm.config.retry"), false);
		int retry_count = parseInt(
				settings.getString("drm.config.retry_count"), 0);
		int retry_interval = parseInt(
				settings.getString("drm.config.retry_interval"), 0);
		int max_redirects = parseInt(
				settings.getString("drm.config.max_redirects"), 5);
		
		String customHeaders = settings
				.getString("drm.config.http.headers");
        if (!TextUtils.isEmpty(customHeaders)) {
            LicenseHttpClient.addHeaders(headers, customHeaders);
        }
        
        LicenseHttpClient.Response response = null;
		LicenseHttpClient request = new LicenseHttpClient(
				max_redirects);
		response = request.post(url, headers,
				licenseRequest.getData());
		// Retries run only when enabled and only for 408 and 503. retry_count includes the first
		// attempt, so 3 allows at most two repeats, retry_interval ms apart. An interrupt during the
		// wait ends the retries and keeps the interrupt status.
		if (!response.isSuccessful() && enable_retry) {
			// With retry_count at 0 or 1 the loop body never runs, so enabling retries has no
			// effect.
			for (int k = 1; k < retry_count; ++k) {
				if (response.statusCode != 408 && response.statusCode != 503) {
					break;
				}
				try {
					Thread.sleep(retry_interval);
				} catch (Exception e) {
					if (e instanceof InterruptedException) {
						Thread.currentThread().interrupt();
						break;
					}
				}
				response = request.post(url, headers,
						licenseRequest.getData());
				if (response.isSuccessful()) {
					break;
				}
			}
		}
		// The copy carries the URL actually posted to, so callers can see which of the three URL
		// sources was chosen.
		return new LicenseHttpClient.Response(url, response.statusCode,
				response.headers, response.body);
	}

	/** The setting as a boolean; an empty or unparsable one gives the default. */
	private static boolean parseBoolean(String value, boolean defaultValue) {
		return TextUtils.isEmpty(value) ? defaultValue : Boolean.parseBoolean(value.trim());
	}

	/** The setting as an int; an empty or unparsable one gives the default. */
	private static int parseInt(String value, int defaultValue) {
		try {
			return TextUtils.isEmpty(value) ? defaultValue : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
	
	// rethrows checked exceptions that the overridden method does not declare
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to a type variable is unchecked, so the throwable passes through as is; the
		// RuntimeException return type only lets callers write "throw sneakyThrow(t)".
		throw (T) thrown;
	}
	
	static {
		headers = new HashMap();
		headers.put("Content-Type", "text/xml; charset=utf-8");
		headers.put("SOAPAction", "http://schemas.microsoft.com/DRM/2007/03/protocols/AcquireLicense");
	}
}
