package ini.dcm.mediaplayer.ibis.drm;

import android.text.TextUtils;

import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.drm.c;
import com.google.android.exoplayer2.drm.k;
import com.google.android.exoplayer2.drm.o;
import com.google.android.exoplayer2.h;
import com.google.android.exoplayer2.upstream.s;
import com.google.android.exoplayer2.util.r0;

import ini.dcm.mediaplayer.AppConfig;
import ini.dcm.mediaplayer.ibis.MediaLog;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Handles license requests for the two schemes findConfig knows. Every entry point first maps the
 * UUID to a DrmAgent and rejects any other scheme.
 */
public final class LicenseCallback implements o {
	private static final Map headers;
	private final s dataSourceFactory;
	private String defaultLicenseUrl;
	private final PlayReadyLicenseConfig playReadyConfig;
	private final WidevineLicenseConfig widevineConfig;
	
	public LicenseCallback(s defaultHttpDataSourceFactory,
			String defaultLicenseUrl) {
		this.dataSourceFactory = defaultHttpDataSourceFactory;
		this.defaultLicenseUrl = null;
		this.playReadyConfig = new PlayReadyLicenseConfig();
		this.widevineConfig = new WidevineLicenseConfig(defaultLicenseUrl);
	}
	
	/**
	 * h.e selects the PlayReady config and h.d the Widevine one. Any other UUID gives null, which
	 * callers turn into UnsupportedDrmException(1) or a null result.
	 */
	private DrmAgent findConfig(UUID uuid) {
		if (uuid.equals(h.e))
			return this.playReadyConfig;
		else if (uuid.equals(h.d))
			return this.widevineConfig;
		else
			return null;
	}
	
	@Override
	public void a(UUID uuid, Throwable e) {
		// do nothing
	}
	
	@Override
	public HashMap b(UUID uuid) throws UnsupportedDrmException {
		DrmAgent DrmConfig = findConfig(uuid);
		if (DrmConfig == null)
			throw new UnsupportedDrmException(1);
		return DrmConfig.getHeaders();
	}
	
	@Override
	public UUID a(UUID[] supportedSchemes,
			com.google.android.exoplayer2.drm.d.b[] licenseInfos) {
		throw new UnsupportedOperationException("chooseSystem is not supported");
	}
	
	@Override
	public Map a(UUID uuid) {
		DrmAgent DrmConfig = findConfig(uuid);
		if (DrmConfig == null)
			return null;
		return DrmConfig.getResponseHeaders();
	}
	
	@Override
	public byte[] b(UUID uuid,
			k.a_2 licenseRequest, byte[] instanceId)
			throws UnsupportedDrmException, IOException {
		// Only a successful response yields its body; a failed status returns null instead of
		// throwing.
		o.a_2 response = a(uuid,
				licenseRequest, instanceId);
		if (!response.a()) {
			return null;
		} else {
			return response.d;
		}
	}
	
	@Override
	public byte[] a(UUID uuid, k.d licenseRequest) {
		try {
			DrmAgent DrmConfig = findConfig(uuid);
			if (DrmConfig == null)
				throw new UnsupportedDrmException(1);
			// The agent shapes both URL and body. PlayReady keeps them as given; Widevine moves
			// the request into the URL and sends an empty body.
			String url = DrmConfig.getLicenseResponse(licenseRequest.b(),
					licenseRequest.a());
			byte[] drmMessage = DrmConfig.getLicenseData(licenseRequest.b(),
					licenseRequest.a());
			
			Map<String, String> extraHeaders = licenseRequest.c();
			Map<String, List<String>> headers = new HashMap<String, List<String>>();
			if (extraHeaders != null) {
				for (Map.Entry<String, String> entry : extraHeaders.entrySet()) {
					// Each extra header becomes a one-element list, because the request call takes
					// multi-valued headers.
					headers.put(entry.getKey(), Collections.singletonList(entry.getValue()));
				}
			}
			
			c provReq = new c();
			// At most two attempts, one second apart. A 4xx stops at once, since the same request
			// cannot get a different answer; other statuses and IOExceptions are retried.
			int maxRetry = 2;
			int wait = 1000;
			IOException ioex = null;
			c.a_2 requestResponse = null;
			for (int i = 0; i < maxRetry; ++i) {
				requestResponse = null;
				try {
					MediaLog.verbose("Ibis:DrmCb", "provisioning #" + (i + 1) + "/" + maxRetry);
					requestResponse = provReq.b(url, headers, drmMessage);
					// Cleared once a response arrives, so an IOException from an earlier attempt
					// is not thrown after a later attempt got an HTTP answer.
					ioex = null;
					if (requestResponse.a()) {
						break;
					}
					if (requestResponse.a / 100 == 4) // 4xx, caller should not
														// retry
					{
						MediaLog.debug("Ibis:DrmCb", "provisioning error: HTTP " + requestResponse.a);
						break;
					}
					MediaLog.debug("Ibis:DrmCb", "provisioning error: HTTP " + requestResponse.a);
				} catch (IOException e) {
					ioex = e;
					MediaLog.debug("Ibis:DrmCb", "provisioning error: " + e);
				}
				try {
					Thread.sleep(wait);
				} catch (InterruptedException e1) {
					// An interrupt ends the loop early; the last result or exception is still
					// reported below.
					break;
				}
				MediaLog.debug("Ibis:DrmCb", "retrying request");
			}
			if (ioex != null) {
				throw ioex;
			}
			if (!requestResponse.a()) {
				throw new IOException("HTTP status code "
						+ requestResponse.a);
			}
			return requestResponse.c;
		} catch (Throwable t) {
			// Rethrows checked exceptions unchanged, since this override declares none.
			throw sneakyThrow(t);
		}
	}
	
	@Override
	public o.a_2 a(UUID uuid,
			k.a_2 licenseRequest, byte[] instanceId)
			throws UnsupportedDrmException, IOException {
		DrmAgent config = findConfig(uuid);
		if (config == null)
			throw new UnsupportedDrmException(1);
		
		// A request with no data and a "bypass:" URL gets a synthetic 200 whose body is the empty
		// request data. No network call is made.
		if (licenseRequest.a().length == 0
				&& licenseRequest.b() != null
				&& licenseRequest.b().startsWith("bypass:")) {
			return new o.a_2(licenseRequest.b(),
					200, null, licenseRequest.a());
		}
		
		// URL precedence: the agent's configured server URL, then the URL in the request, then
		// defaultLicenseUrl.
		String url = config.getSessionId();
		if (TextUtils.isEmpty(url)) {
			url = licenseRequest.b();
			if (TextUtils.isEmpty(url))
				url = defaultLicenseUrl;
		}
		
		Map requestProperty = config.getRequestProperties();
		HashMap<String, String> headers = new HashMap<String, String>();
		
		if (requestProperty != null)
			headers.putAll(requestProperty);
		
		MediaLog.debug("Ibis:DrmCb", "requesting key: " + config.getDeviceId() + "(" + uuid + ")");
        // Content-Type gets a default only when the agent's properties did not set one.
        if (!headers.containsKey("Content-Type")) {
            com.google.android.exoplayer2.drm.c.a(headers, "Content-Type", "application/octet-stream");
        }
		
		AppConfig settings = AppConfig.getInstance();
		boolean enable_retry = r0.a(
				settings.getString("drm.config.retry"), false);
		int retry_count = r0.a(
				settings.getString("drm.config.retry_count"), 0);
		int retry_interval = r0.a(
				settings.getString("drm.config.retry_interval"), 0);
		int max_redirects = r0.a(
				settings.getString("drm.config.max_redirects"), 5);
		
		String customHeaders = settings
				.getString("drm.config.http.headers");
        // Headers from the drm.config.http.headers setting are applied after the agent's own.
        if (!TextUtils.isEmpty(customHeaders)) {
            com.google.android.exoplayer2.drm.c.a(headers, customHeaders);
        }
        
        com.google.android.exoplayer2.drm.c.a_2 response = null;
		com.google.android.exoplayer2.drm.c request = new com.google.android.exoplayer2.drm.c(
				max_redirects);
		response = request.b(url, headers,
				licenseRequest.a());
		// Retries run only when enabled and only for 408 and 503. retry_count includes the first
		// attempt, so 3 allows at most two repeats, retry_interval ms apart. Interrupts during the
		// wait are ignored.
		if (!response.a() && enable_retry) {
			for (int k = 1; k < retry_count; ++k) {
				if (response.a != 408 && response.a != 503) {
					break;
				}
				try {
					Thread.sleep(retry_interval);
				} catch (Exception e) {
				}
				response = request.b(url, headers,
						licenseRequest.a());
				if (response.a()) {
					break;
				}
			}
		}
		// The final response is returned whatever its status, so callers must check it.
		return new o.a_2(url, response.a,
				response.b, response.c);
	}
	
	// rethrows checked exceptions that the overridden method does not declare
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
	static {
		headers = new HashMap();
		headers.put("Content-Type", "text/xml; charset=utf-8");
		headers.put("SOAPAction", "http://schemas.microsoft.com/DRM/2007/03/protocols/AcquireLicense");
	}
}
