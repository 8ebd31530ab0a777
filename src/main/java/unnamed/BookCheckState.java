package unnamed;

import java.util.Date;

/**
 * One row of a book's volume list: the volume, whether it is checked for a bulk action, and when
 * it was checked (null until then).
 */
public class BookCheckState {
    private ContentInfo2 bookContent;
    private boolean checked;
    private Date checkedDate;

    public BookCheckState(ContentInfo2 bookContent) {
        this.bookContent = bookContent;
    }

    public ContentInfo2 getBookContent() {
        return bookContent;
    }

    public void setBookContent(ContentInfo2 bookContent) {
        this.bookContent = bookContent;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public Date getCheckedDate() {
        return checkedDate;
    }

    public void setCheckedDate(Date checkedDate) {
        this.checkedDate = checkedDate;
    }
}
