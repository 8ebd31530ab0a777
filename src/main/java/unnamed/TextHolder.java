/*
 * Holds one CharSequence in a public final field set at construction.
 */
package unnamed;

public class TextHolder {

  public final CharSequence text;

  public TextHolder(CharSequence text) {
    this.text = text;
  }
}
