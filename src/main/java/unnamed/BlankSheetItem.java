package unnamed;

/**
 * A blank page on its own sheet, named by its key.
 */
public class BlankSheetItem extends SheetItem {
    public final String key;

    public BlankSheetItem(String key, int sheetNumber) {
        super(null, Alignment.CENTER, sheetNumber, ScrollDirection.NONE, null);
        this.key = key;
    }

    @Override
    public SheetItem toSheetItem(int sheetNumber) {
        return new BlankSheetItem(key, sheetNumber);
    }
}
