/*
 * Unchecked error for a name that was not found, listing the names looked for and the names
 * actually found.
 */
package lookup;

import java.util.Arrays;

public class LookupException extends RuntimeException {
  public LookupException(String name, String[] expected, String[] found) {
    super("Could not find '" + name + "'. Looked for: " + Arrays.toString(expected) + ", but only found: " + Arrays.toString(found) + ".");
  }
}
