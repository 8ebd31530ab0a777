package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes

/** Inflates a layout into root (attached when root is given), as LayoutInflater.inflate. */
fun inflate(inflater: LayoutInflater, @LayoutRes layoutResId: Int, root: ViewGroup?): View =
    inflater.inflate(layoutResId, root)

/** Inflates a layout with root's layout parameters, attached to it only when attachToRoot. */
fun inflateViewAttached(inflater: LayoutInflater, @LayoutRes layoutResId: Int, root: ViewGroup?, attachToRoot: Boolean): View =
    inflater.inflate(layoutResId, root, attachToRoot)
