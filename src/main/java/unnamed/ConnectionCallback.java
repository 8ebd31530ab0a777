/*
 * Declares an enabled flag, attachment to a BookSeries and two boolean settings.
 */
package unnamed;

public interface ConnectionCallback {
    boolean isEnabled();

    void setEnabled(boolean enabled);

    void attach(BookSeries shelfView);

    void configure(boolean isTechSupport, boolean isViewerActiveOnly);
}
