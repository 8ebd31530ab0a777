/*
 * Holds an int bit field and tests whether its 0x40000 bit is set.
 */
package unnamed;

public class Flags {
		public final int flags;

		public Flags(int flags) {
			this.flags = flags;
		}

		public boolean isSecureFlagSet(){
			return (flags & 0x40000) == 262144;
		}
	}
