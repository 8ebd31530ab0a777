/*
 * Concrete subclass of LegacyParent that adds no members of its own.
 */
package unnamed;

public class LegacyBase extends LegacyParent {
}
