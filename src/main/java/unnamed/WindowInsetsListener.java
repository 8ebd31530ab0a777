package unnamed;

import android.view.View;

import androidx.core.view.WindowInsetsCompat;

/**
 * Listener for window insets applied to a view.
 */
public interface WindowInsetsListener {
    /**
     * Applies the given insets to the view.
     *
     * @param v      The view applying the insets
     * @param insets The insets to apply
     * @return The resulting insets
     */
    WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets);
}
