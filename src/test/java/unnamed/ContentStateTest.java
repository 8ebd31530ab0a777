package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

/** The reading limit of a volume: the limit that applies and its end. */
public class ContentStateTest {

    private static Date now() {
        Calendar c = Calendar.getInstance();
        c.set(2026, Calendar.JUNE, 1, 12, 0, 0);
        return c.getTime();
    }

    @Test
    public void limitDependsOnOwnershipAndEndsAtItsDate() {
        ContentMeta past = new ContentMeta("2026-05-31 23:59:59");
        ContentMeta future = new ContentMeta("2026-06-02 10:30:00");
        ContentMeta none = new ContentMeta("");

        assertSame(ContentState.Invalid.INSTANCE, ContentState.from(PurchaseState.NOPURCHASE, future, future, now()));
        // A purchased volume without limit is read and downloaded as one with a limit, and shows no date.
        assertEquals("", ((ContentState.Expiration) ContentState.from(PurchaseState.PURCHASED, none, past, now())).getLabel());
        assertSame(ContentState.Expired.INSTANCE, ContentState.from(PurchaseState.PURCHASED, past, future, now()));
        // A read-free volume is limited by its free-volume end, not by the display limit.
        assertSame(ContentState.Expired.INSTANCE, ContentState.from(PurchaseState.FREE_VOLUME_PURCHASED, future, past, now()));

        ContentState purchased = ContentState.from(PurchaseState.PURCHASED, future, none, now());
        assertTrue(purchased instanceof ContentState.Expiration);
        assertEquals("2026/06/02 10:30", purchased.getText());
        assertTrue(ContentState.from(PurchaseState.FREE_VOLUME_PURCHASED, none, future, now()) instanceof ContentState.FreeVolume);
    }
}
