package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTTP response parser.
 * 
 */
public class HttpResponseParser {
	public static final Pattern HEADER_PATTERN = Pattern.compile(
			"^([\\x20-\\x7E]*?):[\t ]*(.*)", Pattern.DOTALL);
	public static final Pattern STATUS_PATTERN = Pattern.compile(
			"^([\\x20-\\x7E]*?) (\\d{3}) (.*)", Pattern.DOTALL);
	public static final Pattern CHUNK_PATTERN = Pattern.compile(
			"^([0-9a-fA-F]*)(.*)", Pattern.DOTALL);

	public final InputStream input;
	public final LinkedHashMap headers = new LinkedHashMap();

	public String statusLine = null;
	public int statusCode = -1;
	public byte[] body = new byte[0];

	/**
	 * Parses a response from the given input and closes it.
	 * 
	 * @param in
	 *            the input stream
	 */
	public HttpResponseParser(InputStream in) {

		this.input = in;
		parse();
	}

	/**
	 * Gets response body.
	 * 
	 * @return the response body
	 */
	public byte[] getBody() {
		return this.body;
	}

	public String getLocation() {
		return (String) this.headers.get("location");
	}

	/**
	 * Gets response status code.
	 * 
	 * @return the response status code
	 */
	public int getStatusCode() {
		return this.statusCode;
	}

	public final void parse() {
		try {
			this.statusLine = readLine();
			this.statusCode = parseStatusCode(this.statusLine);

			// 解析Headers...
			this.headers.putAll(readHeaders());

			String len = ((String) this.headers.get("content-length"));
			if (len == null || "".equals(len)) {
				String encoding = (String) this.headers.get("transfer-encoding");
				if (encoding != null && "chunked".equals(encoding.toLowerCase())) {
					this.body = readChunked();
				}
			} else {
				int l = Integer.parseInt(len);
				if (l > 0) {
					this.body = readFixedLength(l);
				}
			}

		} catch (IOException ex) {
			Tracer.trace("HTTP response:" + this.statusLine);
			Tracer.trace("HTTP parse fail:" + ex);
			this.statusCode = -1;
			this.body = new byte[0];
		} finally {
			try {
				if (this.input != null) {
					this.input.close();
				}
			} catch (IOException exx) {
			}
		}
	}

	public final int readBytes(byte[] buf) throws IOException {
		return this.input.read(buf);
	}

	public final int readBytesRange(byte[] buf, int s, int e) throws IOException {
		return this.input.read(buf, s, e);
	}

	public final String readLine() throws IOException {
		StringBuilder sb = new StringBuilder();
		for (;;) {
			final int b = this.input.read();
			if (b == '\n' && sb.length() > 0 && sb.charAt(sb.length() - 1) == '\r') {
				sb.deleteCharAt(sb.length() - 1);
				break;
			} else if (b == -1) {
				break;
			}
			sb.append((char) b);
		}
		return sb.toString();
	}

	public final byte[] readChunked() throws IOException {
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		byte[] chunk_buf = new byte[8192];
		for (;;) {
			String line = readLine();
			if ("".equals(line)) {
				break;
			}
			Matcher m = CHUNK_PATTERN.matcher(line);
			if (m.find()) {
				String size = m.group(1);
				int length = Integer.parseInt(size, 16);
				if (length <= 0) {
					break;
				}
				int r = 0;
				int total = 0;
				while (total < length) {
					r = readBytesRange(chunk_buf, 0, Math.min(chunk_buf.length, length - total));
					if (r < 0) {
						throw new IOException("Unexpected end of stream in chunk");
					}
					Tracer.trace("chunk size =" + length + "[" + size + "]");
					total += r;
					Tracer.trace("read size =" + total);
					bao.write(chunk_buf, 0, r);
				}

				// Chunk is terminated by CRLF
				readLine();
			}
		}
		this.input.close();
		return bao.toByteArray();
	}

	public final byte[] readFixedLength(final int length) throws IOException {
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (;;) {
			int r = readBytesRange(buf, 0, Math.min(buf.length, length - bao.size()));
			if (r >= 0) {
				bao.write(buf, 0, r);
				if (bao.size() >= length) {
					break;
				}
			} else {
				break;
			}
		}
		return bao.toByteArray();
	}

	public final Map readHeaders() throws IOException {
		Map headers = new LinkedHashMap();
		for (;;) {
			String line = readLine();
			if (line.length() == 0) {
				break;
			}
			// Parse and add a header...
			Matcher m = HEADER_PATTERN.matcher(line);
			if (m.find()) {
				headers.put(m.group(1).toLowerCase(), m.group(2));
			}
		}
		return headers;
	}

	public final int parseStatusCode(String statusLine) {
		if (statusLine == null) {
			return -1;
		}
		Matcher matcher = STATUS_PATTERN.matcher(statusLine);
		if (matcher.find()) {
			String version = matcher.group(1);
			if (!version.toUpperCase().startsWith("HTTP/1.")) {
				return -1;
			}
			return Integer.valueOf(matcher.group(2));
		} else {
			return -1;
		}
	}
}
