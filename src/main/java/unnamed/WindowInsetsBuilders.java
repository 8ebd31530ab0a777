/*
 * Creates a WindowInsets.Builder that starts from the given insets.
 */
package unnamed;

import android.view.WindowInsets;

public abstract class WindowInsetsBuilders {

    public static WindowInsets.Builder newBuilder(final WindowInsets win) {
        return new WindowInsets.Builder(win);
    }
}
