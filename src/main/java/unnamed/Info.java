/*
 * Holds the detail fields of a server status as final values. InfoBuilder collects them one by
 * one, and its build passes them here in constructor order.
 */
package unnamed;

import java.util.Date;

/**
 * Detail fields of a server status, as InfoBuilder collected them.
 */
public class Info {
    public final int flags;
    public final int retries;
    public final Date date;
    public final String title;
    public final String label;
    public final String subtitle;
    public final String text;
    public final String description;

    /**
     * Arguments are stored as given, with no checks, so the date and any string may be null.
     */
    public Info(int flags, int retries, Date date, String title, String label, String subtitle, String text, String description) {
        this.flags = flags;
        this.retries = retries;
        this.date = date;
        this.title = title;
        this.label = label;
        this.subtitle = subtitle;
        this.text = text;
        this.description = description;
    }
}
