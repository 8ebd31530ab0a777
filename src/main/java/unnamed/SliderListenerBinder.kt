/*
 * Attaches a PageChangeListener to each of the three page slider view kinds by storing it as a
 * weak reference in the view's mListener field. Each method returns the view it was given, so the
 * call can be chained.
 */
package unnamed

import com.ixvano.android.danimeapp.book.bookviewsupportparts.PageSliderLeftDirectionView
import com.ixvano.android.danimeapp.book.bookviewsupportparts.PageSliderRightDirectionView
import com.ixvano.android.danimeapp.book.bookviewsupportparts.PageSliderVerticalView
import java.lang.ref.WeakReference

class SliderListenerBinder {

    fun bindLeftSlider(
        sliderView: PageSliderLeftDirectionView,
        listener: PageChangeListener
    ): PageSliderLeftDirectionView {
        // The view holds the listener only weakly, so the caller must keep its own strong
        // reference or mListener may later yield null.
        sliderView.mListener = WeakReference(listener)
        return sliderView
    }

    fun bindRightSlider(
        sliderView: PageSliderRightDirectionView,
        listener: PageChangeListener
    ): PageSliderRightDirectionView {
        sliderView.mListener = WeakReference(listener)
        return sliderView
    }

    fun bindVerticalSlider(
        sliderView: PageSliderVerticalView,
        listener: PageChangeListener
    ): PageSliderVerticalView {
        sliderView.mListener = WeakReference(listener)
        return sliderView
    }

}
