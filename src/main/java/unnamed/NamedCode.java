/*
 * Immutable pairing of a name with an integer code.
 */
package unnamed;

public final class NamedCode {

	public final int code;
	public final String name;
	
	public NamedCode(final String name, final int code) {
		this.name = name;
		this.code = code;
	}
}
