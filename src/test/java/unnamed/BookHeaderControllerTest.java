/*
 * Inflates the portrait header layout, wraps it in a BookHeaderController and gives it a listener
 * that records each callback by name. It then clicks the table-of-contents, information and close
 * views in turn. The test expects exactly one callback per click, in click order.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.LayoutInflater;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.ixvano.android.danimeapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/** The viewer's header: its close, contents and information buttons reach the viewer. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BookHeaderControllerTest {

    @Test
    public void headerButtonsReachTheListener() {
        // The list records both which callback ran and in what order, so a button wired to the
        // wrong method shows up as a wrong or misplaced name.
        final List<String> calls = new ArrayList<>();
        BookHeaderListener listener = new BookHeaderListener() {
            @Override public void close() { calls.add("close"); }
            @Override public void toc() { calls.add("toc"); }
            @Override public void information() { calls.add("information"); }
        };
        // The layout is inflated with no parent, so the header is a detached view and the clicks
        // are delivered directly by performClick.
        View header = LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(R.layout.viewgroup_book_portrait_header_controller, null);
        BookHeaderController controller = new BookHeaderController(header);
        // The controller is handed the listener only through a WeakReference.
        controller.setListener(new WeakReference<>(listener));

        header.findViewById(R.id.book_header_toc).performClick();
        header.findViewById(R.id.book_header_information).performClick();
        header.findViewById(R.id.book_header_close_image_button).performClick();

        // The order is the click order, not the order the callbacks are declared in, so each
        // button must reach its own callback.
        assertEquals(List.of("toc", "information", "close"), calls);
    }
}
