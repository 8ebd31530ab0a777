package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes

/*
 * Inflates a layout into a parent (attached when a parent is given), from a Context or a
 * LayoutInflater. See ViewInflate.kt for the forms that choose whether to attach.
 */

fun inflateView(context: Context, @LayoutRes layoutId: Int, parent: ViewGroup?): View =
    LayoutInflater.from(context).inflate(layoutId, parent)

fun inflateView(inflater: LayoutInflater, @LayoutRes layoutId: Int, parent: ViewGroup?): View =
    inflater.inflate(layoutId, parent)

@JvmName("inflateViewFrom")
fun Context.inflateView(@LayoutRes layoutId: Int, parent: ViewGroup?): View =
    inflateView(this, layoutId, parent)

@JvmName("inflateViewFrom")
fun LayoutInflater.inflateView(@LayoutRes layoutId: Int, parent: ViewGroup?): View =
    inflateView(this, layoutId, parent)

/** Inflates a view that the caller keeps in a field set once (the same as inflateView). */
fun lateinitViewNonNullFunc(context: Context, @LayoutRes layoutId: Int, parent: ViewGroup?): View =
    inflateView(context, layoutId, parent)

/** The custom views' name for these functions. */
object ViewInflater {
    fun inflateView(context: Context, @LayoutRes layoutId: Int, parent: ViewGroup?): View =
        unnamed.inflateView(context, layoutId, parent)
}
