/*
 * Mutable collector for the eight status detail fields. Callers set whichever fields they have, in
 * any order, and build then copies the current values into a new Info. Fields never set stay 0 or
 * null.
 */
package unnamed;

import java.util.Date;

/**
 * Collects the detail fields of a server status and builds an Info from them.
 */
public class InfoBuilder {

    public int flags;
    public int retries;
    public Date date;
    public String title;
    public String label;
    public String subtitle;
    public String text;
    public String description;

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Each call makes a new Info from the values at that moment, so the builder can be changed and
     * built again without touching earlier results.
     */
    public Info build() {
        return new Info(flags, retries, date, title, label, subtitle, text, description);
    }
}
