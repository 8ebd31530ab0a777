package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes

/** Inflates a layout with the inflater of the given context, attached to root when one is given. */
fun inflateView(context: Context, @LayoutRes layoutResId: Int, root: ViewGroup?): View =
    LayoutInflater.from(context).inflate(layoutResId, root)

/** Inflates a layout with the given inflater, attached to root when one is given. */
fun inflateView(inflater: LayoutInflater, @LayoutRes layoutResId: Int, root: ViewGroup?): View =
    inflater.inflate(layoutResId, root)
