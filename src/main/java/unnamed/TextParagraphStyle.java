/*
 * Exposes paragraph settings as an Android ParagraphStyle by forwarding each call to a
 * ParagraphAttributes instance.
 */
package unnamed;

import android.text.style.ParagraphStyle;

public class TextParagraphStyle implements ParagraphStyle {
  /**
   * Each style gets its own attributes object, so setters on one style never affect another.
   */
  private final ParagraphAttributes delegate = new ParagraphAttributes();

  public int getStyleFlags() {
    return delegate.getStyleFlags();
  }

  public void setLineSpacing(float value) {
    delegate.setLineSpacing(value);
  }

  public void setAlignment(int alignment) {
    delegate.setAlignment(alignment);
  }

  public void setIndent(int first, float rest) {
    delegate.setIndent(first, rest);
  }

  public int getAlignment() {
    return delegate.getAlignment();
  }

  public void setLeadingMargin(int margin) {
    delegate.setLeadingMargin(margin);
  }

  public float getLineSpacingValue() {
    return delegate.getLineSpacingValue();
  }

  /**
   * A delegate level of -1 means no level is set, and this getter then reports 1. Callers use
   * hasLevel to tell an explicit 1 from the default.
   */
  public int getLevel() {
    return delegate.getLevel() == -1 ? 1 : delegate.getLevel();
  }

  public boolean isEnabled() {
    return delegate.isEnabled();
  }

  public boolean hasLevel() {
    return delegate.getLevel() != -1;
  }

  public boolean isVisible() {
    return delegate.isVisible();
  }
}
