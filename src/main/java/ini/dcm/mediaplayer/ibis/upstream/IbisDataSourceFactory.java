package ini.dcm.mediaplayer.ibis.upstream;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

/**
 * A {@link DataSource.Factory} that creates UDP, RTP or HTTP data sources depending on the URI scheme.
 */
public class IbisDataSourceFactory implements DataSource.Factory {

	final TransferListener transferListener;
	final String userAgent;

	public enum DataSourceType {
		Default,
		UDP,
		RTP
	}

	DataSourceType sourceType;
	/**
	 * These keep the HTTP source defaults unless the five-argument constructor is used.
	 */
	int connectTimeoutMs = DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS;
	int readTimeoutMs = DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS;

	/**
	 * @param userAgent The User-Agent string that should be used.
	 * @param transferListener An optional listener.
	 */
	public IbisDataSourceFactory(String userAgent, Uri sourceUri, TransferListener transferListener) {
		this.transferListener = transferListener;
		this.userAgent = userAgent;
		this.sourceType = DataSourceType.Default;

		// This is a prefix test: any scheme starting with "udp" or "rtp" selects that source. Any
		// other scheme, or none, falls back to HTTP.
		String protocol = sourceUri.getScheme();
		if (protocol == null) {
			return;
		}
		if (protocol.startsWith("udp")) {
			this.sourceType = DataSourceType.UDP;
		}
		else if (protocol.startsWith("rtp")) {
			this.sourceType = DataSourceType.RTP;
		}
	}

	/**
	 * The timeouts reach only the HTTP source; UDP and RTP sources keep their 1000 ms socket
	 * timeout.
	 */
	public IbisDataSourceFactory(String userAgent, Uri sourceUri, TransferListener transferListener, int connectTimeoutMs, int readTimeoutMs) {
		this(userAgent, sourceUri, transferListener);
		this.connectTimeoutMs = connectTimeoutMs;
		this.readTimeoutMs = readTimeoutMs;
	}

	@Override
	public DataSource createDataSource() {
		switch (sourceType) {
			case UDP:
				return new BufferedUdpDataSource(transferListener);
			case RTP:
				return new BufferedRtpDataSource(transferListener);
			default:
				return  new DefaultHttpDataSource.Factory()
								.setConnectTimeoutMs(connectTimeoutMs)
								.setReadTimeoutMs(readTimeoutMs)
								.setUserAgent(userAgent)
								.setTransferListener(transferListener)
								.createDataSource();
		}
	}

}
