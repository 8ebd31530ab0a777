/*
 * Turns a DrmRequestParams into one byte array: name and value as NUL-terminated strings, two
 * big-endian longs, then the raw payload, reusing one growable buffer.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class BinaryRecordWriter {

	public final ByteArrayOutputStream buffer = new ByteArrayOutputStream(512);
	public final DataOutputStream output = new DataOutputStream(this.buffer);


	public static void writeCString(DataOutputStream output, String value) throws IOException {
		// writeBytes keeps only the low eight bits of each char.
		output.writeBytes(value);
		output.writeByte(0);
	}

	public byte[] serialize(DrmRequestParams params) {
		// Clearing first makes each call return only the current record; the shared buffer means
		// calls must not overlap.
		buffer.reset();

		try {
			writeCString(output, params.name);
			// A null value is written as a lone 0 byte.
			String endptVal = params.value == null ? "" : params.value;
			writeCString(output, endptVal);
			output.writeLong(params.firstNumber);
			output.writeLong(params.secondNumber);
			output.write(params.payload);
			output.flush();
			return buffer.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException( e );
		}
	}
}
