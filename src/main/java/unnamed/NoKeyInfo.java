/*
 * PublicKeyInfo implementation that declares no members of its own.
 */
package unnamed;

public class NoKeyInfo implements PublicKeyInfo {
}
