/*
 * Reads one HTTP/1.x response from a stream during construction. It reads the status line, then
 * the header block up to the blank line, then a body sized either by content-length or by chunked
 * transfer encoding. Header names are stored lowercased, so lookups such as location use lowercase
 * keys. An IOException while parsing resets statusCode to -1 and body to empty. The stream is
 * closed in the finally block, so each response needs a new instance.
 */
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
	/**
	 * Group 1 is the name up to the first colon (lazy, printable ASCII only); group 2 is the value
	 * after any leading tabs or spaces.
	 */
	public static final Pattern HEADER_PATTERN = Pattern.compile(
			"^([\\x20-\\x7E]*?):[\t ]*(.*)", Pattern.DOTALL);
	/**
	 * Matches the version, a three-digit code and the reason phrase, e.g. "HTTP/1.1 404 Not Found"
	 * gives version HTTP/1.1 and code 404.
	 */
	public static final Pattern STATUS_PATTERN = Pattern.compile(
			"^([\\x20-\\x7E]*?) (\\d{3}) (.*)", Pattern.DOTALL);
	/**
	 * Group 1 takes the leading hex digits of a chunk-size line; anything after them, such as
	 * chunk extensions, falls into group 2 and is ignored.
	 */
	public static final Pattern CHUNK_PATTERN = Pattern.compile(
			"^([0-9a-fA-F]*)(.*)", Pattern.DOTALL);

	public final InputStream input;
	/**
	 * Lowercased header names mapped to values in arrival order; a repeated header keeps only its
	 * last value.
	 */
	public final LinkedHashMap headers = new LinkedHashMap();

	public String statusLine = null;
	/**
	 * Stays -1 when the status line is malformed or reading failed.
	 */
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
		// Parsing runs eagerly, so the fields hold final results once construction returns.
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
		// Returns null when no Location header was received.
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

			// content-length takes precedence over transfer-encoding; without either, body stays
			// the empty array.
			String len = ((String) this.headers.get("content-length"));
			if (len == null || "".equals(len)) {
				String encoding = (String) this.headers.get("transfer-encoding");
				if (encoding != null && "chunked".equals(encoding.toLowerCase())) {
					this.body = readChunked();
				}
			} else {
				// A zero or negative length leaves body empty without reading.
				int length = Integer.parseInt(len);
				if (length > 0) {
					this.body = readFixedLength(length);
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
			} catch (IOException ignored) {
			}
		}
	}

	public final int readBytes(byte[] buf) throws IOException {
		return this.input.read(buf);
	}

	public final int readBytesRange(byte[] buf, int offset, int count) throws IOException {
		return this.input.read(buf, offset, count);
	}

	/**
	 * Reads single bytes until CRLF and drops the CR; a lone LF stays in the line, and end of
	 * stream returns what was read, so an exhausted stream yields the empty string. Each byte is
	 * widened to a char, so bytes map to ISO-8859-1 characters.
	 */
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

	/**
	 * Each round reads a hex size line, copies that many bytes in pieces of up to 8192 bytes, then
	 * consumes the CRLF after the chunk. Size 0 or an empty line ends the loop. Example: "1a"
	 * reads 26 bytes.
	 */
	public final byte[] readChunked() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunkBuffer = new byte[8192];
		for (;;) {
			String line = readLine();
			if ("".equals(line)) {
				break;
			}
			Matcher matcher = CHUNK_PATTERN.matcher(line);
			if (matcher.find()) {
				String size = matcher.group(1);
				int length = Integer.parseInt(size, 16);
				if (length <= 0) {
					break;
				}
				int read = 0;
				int total = 0;
				while (total < length) {
					read = readBytesRange(chunkBuffer, 0, Math.min(chunkBuffer.length, length - total));
					// read returns -1 at end of stream; without this check, total would never
					// reach length.
					if (read < 0) {
						throw new IOException("Unexpected end of stream in chunk");
					}
					Tracer.trace("chunk size =" + length + "[" + size + "]");
					total += read;
					Tracer.trace("read size =" + total);
					out.write(chunkBuffer, 0, read);
				}

				// Chunk is terminated by CRLF
				readLine();
			}
		}
		this.input.close();
		return out.toByteArray();
	}

	/**
	 * Loops until length bytes are collected or the stream ends, so a short body returns fewer
	 * bytes. Example: length 20000 reads 8192, 8192, then 3616.
	 */
	public final byte[] readFixedLength(final int length) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (;;) {
			// The request is capped at the bytes still missing, so no data past the body is
			// consumed.
			int read = readBytesRange(buf, 0, Math.min(buf.length, length - out.size()));
			if (read >= 0) {
				out.write(buf, 0, read);
				if (out.size() >= length) {
					break;
				}
			} else {
				break;
			}
		}
		return out.toByteArray();
	}

	public final Map readHeaders() throws IOException {
		Map headers = new LinkedHashMap();
		for (;;) {
			String line = readLine();
			// The blank line after the headers ends the block; at end of stream readLine also
			// returns empty, which ends the loop as well.
			if (line.length() == 0) {
				break;
			}
			// Parse and add a header...
			Matcher matcher = HEADER_PATTERN.matcher(line);
			// Lines without a colon are skipped.
			if (matcher.find()) {
				headers.put(matcher.group(1).toLowerCase(), matcher.group(2));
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
			// Only HTTP/1.x is accepted, case-insensitively; e.g. "HTTP/2 200 OK" gives -1.
			if (!version.toUpperCase().startsWith("HTTP/1.")) {
				return -1;
			}
			return Integer.valueOf(matcher.group(2));
		} else {
			return -1;
		}
	}
}
