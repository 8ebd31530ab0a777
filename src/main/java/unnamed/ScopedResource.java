/*
 * Joins Encodable and ScopeMember into one type without adding members.
 */
package unnamed;

public interface ScopedResource extends Encodable, ScopeMember {
}
