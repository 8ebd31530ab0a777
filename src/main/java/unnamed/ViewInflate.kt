package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes

/*
 * Inflates a layout through a LayoutInflater, for fragments and adapters that choose whether the
 * view is attached to its parent. See ViewInflater.kt for the Context forms.
 */

fun inflateViewAttached(
    inflater: LayoutInflater,
    @LayoutRes layoutId: Int,
    parent: ViewGroup?,
    attachToParent: Boolean
): View = inflater.inflate(layoutId, parent, attachToParent)

@JvmName("inflateViewAttachedFrom")
fun LayoutInflater.inflateViewAttached(@LayoutRes layoutId: Int, parent: ViewGroup?, attachToParent: Boolean): View =
    inflateViewAttached(this, layoutId, parent, attachToParent)

fun inflate(inflater: LayoutInflater, @LayoutRes layoutId: Int, parent: ViewGroup?): View =
    inflater.inflate(layoutId, parent)

/** Inflates a view that the caller keeps in a field set once (the same as inflate). */
fun lateinitViewNonNullFunc(inflater: LayoutInflater, @LayoutRes layoutId: Int, parent: ViewGroup?): View =
    inflater.inflate(layoutId, parent)
