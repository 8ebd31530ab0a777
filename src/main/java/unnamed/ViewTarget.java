/*
 * Pairs a view and position with an optional tag in final fields. The nested Builder fixes view
 * and position up front and lets the tag be set later.
 */
package unnamed;

import android.view.View;

public final class ViewTarget {
  public final View view;
  public final int position;
  public final String tag;

  public ViewTarget(View view, int position, String tag) {
    this.view = view;
    this.position = position;
    this.tag = tag;
  }

  public final static class Builder {
    public final View view;
    public final int position;
    public String tag;

    public Builder(
      View view,
      int position
    ) {
      this.view = view;
      this.position = position;
    }

    

    /**
     * Returns the same builder, so calls can be chained.
     */
    public Builder setTag(String tag) {
      this.tag = tag;
      return this;
    }

    /**
     * The tag stays null unless setTag was called.
     */
    public ViewTarget build() {
      return new ViewTarget(view, position, tag);
    }
  }
}
