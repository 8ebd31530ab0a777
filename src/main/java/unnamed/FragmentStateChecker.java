package unnamed;

import android.app.Activity;

import androidx.fragment.app.Fragment;

/** Whether a fragment may still touch its activity (alive) and its views and loaders (active). */
public final class FragmentStateChecker {
    private FragmentStateChecker() {
    }

    public static boolean isAlive(Fragment fragment) {
        if (fragment == null || !fragment.isAdded() || fragment.isRemoving()) {
            return false;
        }
        Activity activity = fragment.getActivity();
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    public static boolean isActive(Fragment fragment) {
        return isAlive(fragment) && fragment.getView() != null;
    }
}
