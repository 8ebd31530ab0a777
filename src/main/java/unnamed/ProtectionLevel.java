/*
 * Three protection levels: none, integrity only, or privacy with integrity.
 */
package unnamed;

public enum ProtectionLevel {
	NONE, INTEGRITY, PRIVACY_AND_INTEGRITY
}
