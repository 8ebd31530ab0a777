package unnamed

import com.ixvano.android.danimeapp.R

/**
 * The attribute sets of the custom views (res/values/attrs_store.xml), read by index:
 * LeftIconButton: icon drawable, padding, size; CustomEllipsizeTextView: the text kept after the
 * ellipsis; RippleView: whether the ripple starts on the left.
 */
object StyleableIds {
    @JvmField
    val LeftIconButton: IntArray = R.styleable.LeftIconButton

    @JvmField
    val CustomEllipsizeTextView: IntArray = R.styleable.CustomEllipsizeTextView

    @JvmField
    val RippleView: IntArray = R.styleable.RippleView
}
