/*
 * Wires the book reader's header buttons to a listener and updates the header's title and focus.
 * Click handlers are bound once, in the constructor. Close, table-of-contents and information
 * clicks are forwarded to a weakly held listener, and title and focus changes are posted to the
 * main thread. Both the view and the listener are held weakly, so once either is gone the matching
 * actions quietly do nothing.
 */
package unnamed

import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.ixvano.android.danimeapp.R
import java.lang.ref.WeakReference

class BookHeaderController(parentView : View) {

    private var listenerRef : WeakReference<BookHeaderListener>? = null

    private val viewRef : WeakReference<View> = WeakReference(parentView)

    init {
        bindClickListeners()
    }

    private fun bindClickListeners() {
        val view = viewRef.get() ?: return
        view.findViewById<ConstraintLayout>(R.id.layout_header).setOnClickListener(this::onHeaderClick)
        // Only the close button is looked up with a safe call, so a layout without it still binds;
        // the header, table-of-contents and information views must exist.
        view.findViewById<ImageButton>(R.id.book_header_close_image_button)?.setOnClickListener(this::onCloseClick)
        view.findViewById<ImageButton>(R.id.book_header_toc).setOnClickListener(this::onTocClick)
        view.findViewById<ImageButton>(R.id.book_header_information).setOnClickListener(this::onInformationClick)
    }

    /**
     * Replacing the listener or passing null drops the previous one; clicks that arrive with no
     * live listener are ignored.
     */
    fun setListener(listener : WeakReference<BookHeaderListener>?) {
        this.listenerRef = listener
    }

    fun postTitle(title : String) {
        MainThreadExecutor.post {
            this.setTitleText(title)
        }
    }

    private fun setTitleText(title : String) {
        viewRef.get()?.also {
            it.findViewById<TextView>(R.id.book_header_title)?.also {
                it.text = title
            }
        }
    }

    private fun onHeaderClick(view : View) {
        // Intentionally does nothing.
    }

    private fun onCloseClick(view : View) {
        listenerRef?.get()?.close()
    }

    private fun onTocClick(view : View) {
        listenerRef?.get()?.toc()
    }

    private fun onInformationClick(view : View) {
        listenerRef?.get()?.information()
    }

    fun postDisableFocus() {
        MainThreadExecutor.post { this.disableFocusables() }
    }

    private fun disableFocusables() {
        val view = viewRef.get() ?: return
        listOf(R.id.layout_header,
            R.id.book_header_close_image_button,
            R.id.book_header_toc,
            R.id.book_header_information).forEach {
            view.findViewById<View>(it)?.apply {
                isFocusable = false
            }
        }
    }
}
