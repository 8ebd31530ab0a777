/*
 * Two page display modes: hidden, or shown as normal pages.
 */
package unnamed;

public enum PageDisplayMode {
  HIDDEN,

  SHOWN_AS_NORMAL_PAGES,
}
