package unnamed;

import android.graphics.Color;

/**
 * Text colours of the licence dialogs' labels and link buttons.
 */
public class UiColors {

    public static int getLabelTextColor() {
        return Color.rgb(0x21, 0x21, 0x21);
    }

    public static int getButtonTextColor() {
        return Color.rgb(0x15, 0x65, 0xC0);
    }
}
