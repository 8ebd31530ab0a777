/*
 * Immutable text wrapper; for example, Label("x") prints as "<x>".
 */
package unnamed;

public final class Label {
  public final String text;

  public Label(String text) {
    this.text = text;
  }

  @Override
  public String toString() {
    return "<" + text + ">";
  }
}
